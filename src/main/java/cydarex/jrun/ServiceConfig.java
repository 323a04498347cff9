/*
 * Builds a servlet configuration as an ordered property set, filled from an existing
 * ServletConfig, from key=value strings, or from a properties stream followed by the servlet's
 * init parameters. The ServletConfig getters read straight from those properties, so any entry
 * added later shows up as an init parameter. expandVariables then merges context-level parameters
 * and their dynamic companions before variable expansion.
 */
package cydarex.jrun;

import cydarex.jrun.util.OrderedProperties;
import cydarex.jrun.util.PropertiesUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class ServiceConfig extends OrderedProperties implements ServletConfig {
    /**
     * Context returned by getServletContext; expandVariables reads defaults from it and skips that
     * merge when it is null.
     */
    private ServletContext sc;
    private String name;

    public ServiceConfig(ServletConfig sc) {
        copyConfig(sc);
    }

    /**
     * Each setting splits at its first '=', so "a=b=c" stores key "a" with value "b=c"; entries
     * without '=' are dropped, and a null array leaves the set empty.
     */
    public ServiceConfig(ServletContext sc, String name, String[] settings) {
        this.name = name;
        this.sc = sc;
        if (settings != null) {
            for (int i = 0; i < settings.length; i++) {
                int loc = settings[i].indexOf('=');
                if (loc != -1) {
                    put(settings[i].substring(0, loc), 
                        settings[i].substring(loc + 1));
                }
            }
        }
    }

    public void setServletContext(ServletContext sc) {
        this.sc = sc;
    }

    public void setServletName(String name) {
        this.name = name;
    }
    
    /**
     * The file is opened before the delegated constructor runs, so a missing file throws
     * FileNotFoundException and nothing is loaded.
     */
    public ServiceConfig(ServletConfig sc, String configFilename) throws IOException {
        this(sc, new FileInputStream(configFilename));
    }
    
    public ServiceConfig(ServletConfig sc, InputStream is) throws IOException {
        try {
            if (is != null) {
                load(is);
            }
        } finally {
            // The stream is closed even when load fails, and errors from close are ignored so they
            // cannot replace a load error.
            if (is != null) try { is.close(); } catch (IOException ioe) {}
        }
        // Init parameters are put after the loaded entries, so for a key present in both, the init
        // parameter's value is the one put last.
        copyConfig(sc);
    }
        
    private void copyConfig(ServletConfig sc) {
        name = sc.getServletName();
        this.sc = sc.getServletContext();
        Enumeration keys = sc.getInitParameterNames();
        String key;
        while (keys.hasMoreElements()) {
            key = (String)keys.nextElement();
            put(key, sc.getInitParameter(key));
        }
    }

    /**
     * For every context init parameter name, a companion key ending in "$jrun$dynamic" is taken
     * from this set or else from the context. It is stored when the base key is absent here or the
     * companion is already present. Plain keys that are missing here or set to "{default}" take
     * the context value: local port={default} with context port=8000 yields port=8000.
     * PropertiesUtil.expandVariables runs last, even when there is no context.
     */
    public void expandVariables() {
        if (sc != null) {
            Enumeration keys = sc.getInitParameterNames();
            String key;
            String dynkey;
            String initValue;
            String dynValue;
            while (keys.hasMoreElements()) {
                key = (String)keys.nextElement();
                dynkey = key + "$jrun$dynamic";
                dynValue = getProperty(dynkey);
                if (dynValue == null) {
                    dynValue = sc.getInitParameter(dynkey);
                }
                // The base key is checked before it may be filled in below, so a key later taken
                // from the context still gets its dynamic companion.
                if ((dynValue != null) && 
                    ((get(key) == null) || (get(dynkey) != null))) {
                    put(dynkey, dynValue);
                }
                if (!key.endsWith("$jrun$dynamic")) {
                    initValue = getProperty(key);
                    if ((initValue == null) || "{default}".equals(initValue)) {
                        put(key, sc.getInitParameter(key));
                    }
                }
            }
        }
        PropertiesUtil.expandVariables(this);
    }
    
    public String getInitParameter(String key) {
        return getProperty(key);
    }

    public Enumeration getInitParameterNames() {
        return propertyNames();
    }

    public ServletContext getServletContext() {
        return sc;
    }

    public String getServletName() {
        return name;
    }

}
