/*
 * Extends HttpJspPage with a version constant, two attribute key strings, and accessors for
 * dependencies, their modification times and a translation version.
 */
package cydarex.jrun.jsp;

import javax.servlet.jsp.HttpJspPage;

public interface JRunJspPage extends HttpJspPage {
    int version = 14;

    String SCRIPT_KEY = "cydarex.jrun.jsp.SCRIPT";
    String DECLARATION_KEY = "cydarex.jrun.jsp.DECLARATIONS";

    String[] __getDependencies();
    long[] __getLastModifiedTimes();
    int __getTranslationVersion();
}
