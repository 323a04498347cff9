package cydarex.jrun.servlet;

/**
 * Represents a parsed out mapping from a server mapping.
 *
 */
public class Mapping {
   
    /**
     * Host is lower-cased, or null for any host.
     */
    String host;
    String prefix;
    String ext;
    /**
     * Matching length: prefix length without a trailing '/', or Integer.MAX_VALUE for extension
     * mappings, which keeps them out of prefix matching.
     */
    int mapLen;
    String target;
	private String asProperty;

    Mapping(Mapping parent, Mapping child) {
        host = parent.host;
        prefix = parent.prefix + child.prefix;
        ext = child.ext;
        target = parent.target;
		
		if(ext.length() > 0) {
			if(prefix.length() > 0) {
				asProperty = prefix + "/*" + ext;
			} else {
				asProperty = "*" + ext;
			}
		} else {
			asProperty = prefix;
		}
		
		asProperty += '=' + target;
        mapLen = (ext.length() > 0) ? Integer.MAX_VALUE : prefix.length();
    }

    Mapping(String p, String t) {
        
		asProperty = p + '=' + t;
		int i;
		if(p.startsWith("//")) {
			i = p.indexOf('/', 2);
			if(i == -1)
				i = p.length();
			host = p.substring(2, i).toLowerCase();
			p = p.substring(i);
		} else 
			host = null;
		if((i = p.indexOf('*')) != -1) {
	    	ext = p.substring(i+1).toLowerCase();
	    	prefix = p.substring(0, i);
	    	mapLen = Integer.MAX_VALUE;
		} else {
	    	ext = "";
	    	prefix = p;
	    	mapLen = prefix.length();
		}

		// A trailing '/' is dropped so "/app/" and "/app" match the same paths.
		if(prefix.endsWith("/")) {
	    	prefix = prefix.substring(0, prefix.length() - 1);
	    	mapLen--;
		}
		target = t;
    }
	
	public String toString() {
		return asProperty;
	}
    /*
     * Returns true if this mapping is longer then another (or more specific)
     * May compare:
     * single host vs wildcard
     * longer prefix 
     * longer extension
     */
    boolean longerThan(Mapping other) {
        if(host != null && other.host == null)
            return true;

        if(host == null && other.host != null)
            return false;

        if(prefix.length() != other.prefix.length()) {
            return (prefix.length() > other.prefix.length());
        }
        return(ext.length() > other.ext.length());
    }

    /**
     * Sorts an array of mappings. Their order essentially determines
     * their matching priority.
     */
    public static void sort(Mapping[] mappings) {
        Mapping temp;
        for(int i=1;i < mappings.length;i++) {
            temp = mappings[i];
            int j;
            for(j=i;j > 0 && temp.longerThan(mappings[j-1]);j--)
                mappings[j] = mappings[j-1];
            mappings[j] = temp;
        }
    }

    /**
     * Returns the target name of the servlet which is matched
     * to a particular path.
     */
    static String findMatchingPrefix(Mapping[] mappings, String path) {
        Mapping m;
        int plen = path.length();
        char c;
        for(int i=0;i < mappings.length;i++) {
            m = mappings[i];
            if(m.mapLen > plen || m.prefix == null) {
                continue;
            }
            if(path.startsWith(m.prefix)) {
                // equals
                if(m.mapLen == plen) {
                    return m.target;
                }
                // must be subpath
                c = path.charAt(m.mapLen);
                if(c == '/' || c == '#') {
                    return m.target;
                }
            }
        }
        return null;
    }
}
