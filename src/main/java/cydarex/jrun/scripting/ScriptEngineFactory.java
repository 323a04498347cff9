package cydarex.jrun.scripting;

import cydarex.jrun.util.RB;

import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;

/**
 * Static class used to return ScriptEngine instances by language name.
 * <P>
 */
public class ScriptEngineFactory {

    private static Hashtable languages = new Hashtable();

    /**
     * Initialization. Must be called BEFORE getScriptEngine is called.
     * <P>
     * @param sc The ServletConfig used for initialization.
     */
    public static void init(ServletConfig sc) {

        String engines;
        StringTokenizer st = null;

        // scripting.engines is a comma-separated list of language names; each name's class comes
        // from the "scripting.<name>" init parameter.
        engines = sc.getInitParameter("scripting.engines");
        if (engines != null) {
            // tokenize the engines
            st = new StringTokenizer(engines, ",");   
            String lang, className;
            while(st.hasMoreTokens()) {
                lang = st.nextToken();
                // Tokens are not trimmed, so "js, vb" registers the key " vb" and looks up
                // "scripting. vb".
                className = sc.getInitParameter("scripting." + lang);
                // Languages with a missing or empty class name are skipped; a repeated name keeps
                // the last mapping.
                if (className != null && !className.equals("")) {
                    languages.put(lang, className);
                }
            }
        }
        
    }

    /**
     * Returns a new engine instance for the given language.
     * <P>
     * @param language The language to get an instance of (non-null)
     * @return ScriptEngine which was searched on.
     * @throws Exception if any error occurs or the language is not known
     *                   by the engine.
     */
    public static ScriptEngine getScriptEngine(String language) throws Exception {
        String className = (String)languages.get(language);
        if (className == null) {
            throw new Exception(RB.getString(ScriptEngineFactory.class, "ScriptEngineFactory.NoLanguage", language));
        }
        // A new instance is created on every call, so engines are not shared between callers and
        // need a public no-argument constructor.
        Object result = Class.forName(className).newInstance();
        // Instantiation happens before the type check, so any constructor side effects run even
        // when the class is then rejected.
        if (!(result instanceof ScriptEngine)) {
            throw new Exception(RB.getString(ScriptEngineFactory.class, "ScriptEngineFactory.BadClass", className));
        }
        return (ScriptEngine)result;
    }

    /**
     * Returns true if the given language is supported, false
     * otherwise.
     *
     * @param language The language to get an instance of (non-null)
     * @return true if supported, false otherwise.
     */
    public static boolean supportsLanguage(String language) {
        if (languages.containsKey(language)) {
            return true;
        }
        return false;
    }
}
