/*
 * Declares translating a page, optionally forced, and getting a page's servlet name.
 */
package cydarex.jrun;

import javax.servlet.ServletException;

public interface PageTranslator
{
	void translatePage(String page, boolean force) 
		throws ServletException;

	String getServletName(String page);
}
