/*
 * Reports the JSP specification version through the JspEngineInfo API as the fixed string 1.1.
 */
package cydarex.jrun.jsp;

import javax.servlet.jsp.JspEngineInfo;

public class JRunJspEngineInfo extends JspEngineInfo {
    final static String JSP_VERSION = "1.1";

    JRunJspEngineInfo() {
    }

    public String getSpecificationVersion() {
        return JSP_VERSION;
    }
}
