/*
 * Static helpers that pick a request's servlet path, normalize file paths and encode the running
 * JVM version as one integer.
 */
package cydarex.jrun.util;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class Utils {
    public static final String SERVLET_PATH
	= "javax.servlet.include.servlet_path";

    public static String getServletPath(HttpServletRequest req) {
	String path = (String)req.getAttribute(SERVLET_PATH);
	// The include attribute is only set during an include, so a direct request falls back to its
	// own servlet path.
	if (path == null) path = req.getServletPath();
	return path;
    }
    
    public static String getCanonicalPath(String path) {
	File file;
	if (path == null) return null;
	file = new File(path);
	try {
	    return file.getCanonicalPath();
	} catch (IOException ex) {
	    // Used when canonical resolution throws, so a path is still returned.
	    return file.getAbsolutePath();
	}
    }
    
    public static int getVMVersion() {
	String version = System.getProperty("java.version");
	int vmVersion = 0;
	// weights for major, minor and micro parts of the version string
	int versionParts[] = {100000, 100, 1};
	StringTokenizer tokens = new StringTokenizer(version, ".");
	for (int i = 0; tokens.hasMoreElements() && i < versionParts.length;
	     i++) {
	    String token = (String)tokens.nextElement();
	    for (int j = 0; j < token.length(); j++) {
		if (!Character.isDigit(token.charAt(j))) {
		    // Trailing non-digits are cut: "1.8.0_292" gives 1, 8, 0, summing to 100800. A token
		    // starting with a non-digit becomes empty, parseInt throws and it adds nothing.
		    token = token.substring(0, j);
		    break;
		}
	    }
	    try {
		vmVersion += Integer.parseInt(token) * versionParts[i];
	    } catch (Exception ignored) {}
	}
	return vmVersion;
    }
}
