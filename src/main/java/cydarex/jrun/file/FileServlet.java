/*
 * Serves static resources of a web application for GET, POST and HEAD. service derives the request
 * path, taking it from the include attributes when dispatched by include, and normalizes it with
 * trimDuplicateLeadingAndTrailingSlashes. It then rejects ".." segments and WEB-INF or META-INF,
 * and resolves the path to a Resource through the servlet context. Directories are redirected to a
 * trailing slash, forwarded to the first welcome file that answers, or listed by serveDirectory
 * when browsedirs is on. Files are streamed through the shared buffer with If-Modified-Since
 * handling. init must run first to set the welcome list, buffer and formatter.
 */
package cydarex.jrun.file;

import cydarex.jrun.JRunServletException;
import cydarex.jrun.Resource;
import cydarex.jrun.ResourceContainer;
import cydarex.jrun.ServletService;
import cydarex.jrun.resource.JarResource;
import cydarex.jrun.servlet.JRunURLConnection;
import cydarex.jrun.util.OrderedProperties;
import cydarex.jrun.util.RB;
import cydarex.jrun.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet that serves up static files. NOTE: it is not built to
 * serve the contents of WEB-INF.
 */
public class FileServlet extends ServletService implements SingleThreadModel {
    /**
     * Welcome file names from web-app.welcome-file-list, in list order; empty when there are no
     * web properties or no list.
     */
    String[] defaultDocuments;

    /**
     * From the browsedirs init parameter, default false; when false, a directory with no working
     * welcome file gets 403.
     */
    boolean directoryBrowse;

    /**
     * 1024-byte copy buffer reused by every request on this instance; SingleThreadModel keeps
     * service calls on it from overlapping.
     */
    byte[] buffer;

    /**
     * Formats the modification time column of directory listings.
     */
    SimpleDateFormat formatter;

    /**
     * Eighteen spaces; listings write a prefix of this array to indent rows and right-align the
     * size column.
     */
    static final byte pad[] = new byte[18];
    static {
        for (int i = 0; i < pad.length; i++)
            pad[i] = 0x20;
    }

    public static final String IF_MODIFIED_SINCE = "If-Modified-Since";

    public static final String LAST_MODIFIED = "Last-Modified";

    public void init() throws ServletException {
        directoryBrowse = getBooleanParameter("browsedirs", false);

        // Without the jrun.webprops attribute a warning is logged and no welcome files are tried.
        OrderedProperties props = (OrderedProperties) getServletContext()
                .getAttribute("jrun.webprops");

        if (props == null) {
            getLogger().logWarning(RB.getString(this, "FileServlet.NoWebXml"));
            defaultDocuments = new String[0];
        }
        else {
            String defaultDocuments0 = props
                    .getProperty("web-app.welcome-file-list");
            if (defaultDocuments0 != null) {
                // Names are split on commas only, so "index.html, index.jsp" yields " index.jsp"
                // with its leading space kept.
                StringTokenizer st = new StringTokenizer(defaultDocuments0, ",");
                defaultDocuments = new String[st.countTokens()];

                int i = 0;
                while (st.hasMoreTokens()) {
                    defaultDocuments[i++] = st.nextToken();
                }
            }
            else {
                defaultDocuments = new String[0];
            }
        }

        buffer = new byte[1024];
        formatter = new SimpleDateFormat("MM/dd/yy hh:mm a");
    }

    public void service(ServletRequest req, ServletResponse res)
            throws ServletException, IOException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;

        boolean justHead = false;

        // POST is served exactly like GET; methods other than GET, POST and HEAD get 501.
        if (request.getMethod().equalsIgnoreCase("get")
                || request.getMethod().equalsIgnoreCase("post")) {
            justHead = false;
        }
        else if (request.getMethod().equalsIgnoreCase("head")) {
            justHead = true;
        }
        else {
            response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
            return;
        }

        String path;

        // When this servlet was included, build the path from the
        // include attributes.
        String included = (String) request
                .getAttribute("javax.servlet.include.request_uri");
        if (included == null) {
            String temp = request.getPathInfo();
            path = request.getServletPath()
                    + ((temp == null) ? "" : temp);
        }
        else {
            String temp = (String) request
                    .getAttribute("javax.servlet.include.path_info");
            path = (String) request
                    .getAttribute("javax.servlet.include.servlet_path")
                    + ((temp == null) ? "" : temp);
        }

        // The path must be absolute.
        if (path == null || path.charAt(0) != '/') {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        // Normalizing first lets the checks below see the collapsed form, e.g. "//a//" becomes
        // "/a/".
        path = trimDuplicateLeadingAndTrailingSlashes(path);

        // Rejects parent-directory segments after trimming, e.g. "/a/...." is trimmed to "/a/.."
        // and gets 403.
        if (path.indexOf("/../") != -1 || path.endsWith("/..")) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        else if (path.toUpperCase().startsWith("/WEB-INF/")
                || path.equalsIgnoreCase("/WEB-INF")
                || path.toUpperCase().startsWith("/META-INF/")
                || path.equalsIgnoreCase("/META-INF")) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        ServletContext sc = getServletContext();
        URL url = sc.getResource(path);

        // A missing resource is reported as a 404 through the exception's error code.
        if (url == null)
            throw new JRunServletException(RB.getString(this,
                    "FileServlet.NotFound"), 404);

        // To get to the underlying resource (which may be a
        // ResourceContainer), cast the URLConnection to
        // JRunURLConnection and use JRunURLConnection.getTargetResource.

        JRunURLConnection urlConnection = (JRunURLConnection) url
                .openConnection();

        urlConnection.connect();
        Resource resource = urlConnection.getTargetResource();

        // Jar resources are containers but are served as plain files.
        if (resource instanceof ResourceContainer
                && !(resource instanceof JarResource)) {
            // directories are redirected to a URL ending in '/'
            if (!path.endsWith("/")) {
                // The trailing slash lets the relative links in a listing resolve inside the
                // directory; the context path keeps the redirect absolute.
                response.sendRedirect(request.getContextPath() + path + "/");
                return;
            }

            // Welcome files are tried in order; a 404 from one is swallowed so the next is tried,
            // while other errors propagate.
            for (int i = 0; i < defaultDocuments.length; i++) {
                RequestDispatcher rd = sc
                        .getRequestDispatcher(path + defaultDocuments[i]);

                if (rd != null) {
                    try {
                        rd.forward((ServletRequest) request,
                                (ServletResponse) response);
                        return;
                    }
                    catch (JRunServletException jre) {
                        // if 404, just eat it
                        if (jre.getErrorCode() != 404)
                            throw jre;
                    }
                }
            }

            if (!directoryBrowse) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            // HEAD requests get only the status and content type.
            response.setStatus(HttpServletResponse.SC_OK);
            response.setContentType("text/html");

            if (!justHead) {
                String directoryPath = request.getContextPath() + path;
                serveDirectory(request, response, directoryPath,
                        (ResourceContainer) resource);
            }

            return;
        }

        // the last character of the requested path must match the last
        // character of the resource's real path
        String pathSelector = path.substring(path.length() - 1);
        // Compares the last characters case-insensitively: if "/a.html." resolved to a real path
        // ending in "l", '.' and 'l' differ and the result is 404.
        String resourceSelector = resource.getRealPath();
        resourceSelector = resourceSelector.substring(resourceSelector.length()
                - 1);

        if (!pathSelector.equalsIgnoreCase(resourceSelector)) {
            throw new JRunServletException(RB.getString(this,
                    "FileServlet.NotFound"), 404);
        }

        String mimeType = sc.getMimeType(path);

        // Unknown types leave the content type unset.
        if (mimeType != null)
            response.setContentType(mimeType);

        // HEAD skips the conditional check, Last-Modified and body.
        if (!justHead) {
            // -1 means no usable header; an unparseable date is logged and treated as absent.
            long since = -1;

            try {
                since = request.getDateHeader(IF_MODIFIED_SINCE);
            }
            catch (IllegalArgumentException e) {
                getLogger().logWarning(
                                RB.getString(this,
                                        "FileServlet.DateHeaderParseError"), e);
            }

            if (since >= 0) {
                // time stamps in file headers don't include millis
                long lastModified = resource.getLastModified();

                // Drops the milliseconds to match the header's second precision, e.g. 1234567
                // becomes 1234000.
                lastModified -= (lastModified % 1000);

                // An unknown modification time (0 or less) always sends the full content; 304
                // returns before any body is written.
                if (lastModified > 0 && lastModified <= since) {
                    response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                    return;
                }
            }

            response.setDateHeader(LAST_MODIFIED, resource.getLastModified());

            InputStream in = null;
            try {
                OutputStream os = response.getOutputStream();

                in = url.openStream();

                // Copies until read returns -1, writing only the n bytes each read filled.
                int n = in.read(buffer);

                while (n != -1) {
                    os.write(buffer, 0, n);
                    n = in.read(buffer);
                }
            }
            catch (IOException ioe) {
                // Read or write failures are logged, not rethrown, so the client may get a
                // truncated body.
                getLogger().logError(
                        RB.getString(this, "FileServlet.FileError", request
                                .getContextPath()
                                + path), ioe);
            }
            finally {
                if (in != null) {
                    try {
                        in.close();
                    }
                    catch (IOException e) {
                        // Close failures are logged only at debug level.
                        if (getLogger().isDebugEnabled()) {
                            getLogger().logDebug(
                                    RB.getString(this,
                                            "FileServlet.CloseError",
                                            request.getContextPath() + path),e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes an HTML page with one preformatted row per child of dir, each row holding
     * modification time, size or "dir", and a link to the child.
     */
    protected void serveDirectory(HttpServletRequest request,
            HttpServletResponse response, String directoryPath,
            ResourceContainer dir) throws IOException {
        Locale locale = request.getLocale();
        ServletOutputStream out = response.getOutputStream();
        // The encoded path keeps path characters from breaking the title and header markup.
        String htmlDirectoryPath = htmlEncode(directoryPath);

        out.println("<HTML><HEAD><TITLE>"
                + RB.getString(this, locale, "FileServlet.DirectoryTitle",
                        htmlDirectoryPath) + "</TITLE></HEAD>");
        out.println("<BODY BGCOLOR=\"#ffffff\">");
        out.println("<H1>"
                + RB.getString(this, locale, "FileServlet.DirectoryHeader",
                        htmlDirectoryPath) + "</H1><HR>");
        out.println("<PRE>");
        String[] childNames = new String[dir.getResourceCount()];

        Enumeration e = dir.getResourceNames();

        int j = 0;

        while (e.hasMoreElements())
            childNames[j++] = (String) e.nextElement();

        StringUtils.sortStrings(childNames);

        for (int i = 0; i < childNames.length; i++) {
            Resource child = dir.getResource(i);
            String name = child.getName();
            String length = null;
            int padCount;

            // never list the WEB-INF and META-INF directories
            if (name.equalsIgnoreCase("WEB-INF") || name.equalsIgnoreCase("META-INF")) {
                continue;
            }

            if (child instanceof ResourceContainer) {
                // The tags add 7 invisible characters: padCount 19 minus the 10-character string
                // leaves 9 spaces, the same as a 3-digit size with padCount 12, so the visible
                // columns line up.
                length = "<i>" + "dir" + "</i>";

                // Padcount is adjusted for the extra 7 bytes added by formatting
                padCount = 8 + 8 + "dir".length();
            }
            else {
                // File sizes are right-aligned in 12 columns, e.g. size 4096 gets 8 pad spaces.
                padCount = 12;
                length = Long.toString(child.getSize());
            }

            // Four-space indent before the timestamp.
            out.write(pad, 0, 4);

            out.print(formatter.format(new Date(child.getLastModified())));

            out.write(pad, 0, padCount - length.length());

            out.print(length);
            out.print(" <A HREF=\"");
            // The href uses the URL-encoded name passed through encodeURL; directories get a
            // trailing '/' to skip the redirect.
            out.print(response.encodeURL(URLEncoder.encode(name)));
            if (child instanceof ResourceContainer)
                out.print('/');
            out.print("\">");
            out.print(htmlEncode(name));
            out.println("</A>");
        }

        out.println("</PRE>");
        out.println("<HR><BR>");
        out.println("</BODY></HTML>");
    }

    public String getServletInfo() {
        return RB.getString(this, "FileServlet.ServletInfo");
    }

    /**
     * Escapes the five HTML-special characters and returns null for null, e.g. "a<b" becomes
     * "a&lt;b".
     */
    private static String htmlEncode(String s) {
        if (s == null)
            return null;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Trims repeated "/" from the start and end of a path, trailing dots
     * beyond two, and leading "/./" segments.
     * 
     * @param path - to process
     * @return processed path
     */
    private String trimDuplicateLeadingAndTrailingSlashes(String path) {
    	// Leading slashes collapse to one, e.g. "///a" becomes "/a".
    	while(path.startsWith("//")) {
    		path = path.substring(1);
    	}
    	while(path.endsWith("//")) {
    		path = path.substring(0, path.length() - 1);
    	}
    	// Trailing dots shrink to two, e.g. "/x...." becomes "/x.." so a "/.." ending can be
    	// caught by service.
    	while(path.endsWith("...")) {
    		path = path.substring(0, path.length() - 1);
    	}
    	// Each leading "/./" loses its first two characters, and slashes are collapsed again, e.g.
    	// "/.//a" becomes "//a" then "/a".
    	while(path.startsWith("/./")) {
    		path = path.substring(2);
    		while(path.startsWith("//")) {
    			path = path.substring(1);
    		}
    	}
    	return path;
    }
}
