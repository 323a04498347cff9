package cydarex.jrun.util;

import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

/**
 * A MultiKeyContainer whose names are compared without regard to case, as HTTP header names
 * are. Names keep the spelling in which they were first added.
 */
public class NoCaseContainer extends MultiKeyContainer {

    protected String normalize(String name) {
        // Locale.ENGLISH makes lower-casing independent of the default locale; under Turkish rules
        // 'I' would become a dotless i.
        return name.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Writes every value of every name to the response as a header. addHeader is used for all of
     * them, so names with several values (Set-Cookie) keep each one.
     */
    public void commitTo(HttpServletResponse res) {
        // Names go out in the order first added, each with its values in the order added.
        for (int i = 0, n = order.size(); i < n; i++) {
            Entry e = (Entry) order.elementAt(i);
            for (int j = 0; j < e.values.size(); j++) {
                res.addHeader(e.name, (String) e.values.elementAt(j));
            }
        }
    }
}
