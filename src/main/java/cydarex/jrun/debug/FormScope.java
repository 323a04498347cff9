/*
 * Exposes request parameters as a debug scope, with one string per parameter name.
 */
package cydarex.jrun.debug;

import java.util.Enumeration;

import javax.servlet.ServletRequest;

/*
 * Scope for display form data in an HTTP request.
 */
class FormScope extends GenericScope {

    ServletRequest request;

    void init(ServletRequest request) {
        this.request = request;
    }

    protected void loadScopeData() {
        Enumeration e = request.getParameterNames();

        while ( e.hasMoreElements() ) {
            String name = (String) e.nextElement();
            String[] values = request.getParameterValues(name);

            // Parameters with no values are skipped. Otherwise the values are joined with commas,
            // so {"a","b","c"} becomes "a,b,c".
            if (values.length > 0) {
                String s = "";
                int i = 0;
                for (; i<values.length-1; i++) {
                        s += values[i] + ",";
                }
                // The loop stops with i on the last index, so the last value is appended without a
                // trailing comma.
                s += values[i];
                super.bindName(name, s);
            }
        }
    }
}
