package cydarex.jrun.jsp;

import cydarex.jrun.scripting.LineNumberTable;
import cydarex.jrun.util.HTMLTools;

import java.io.File;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

/**
 * Holds what one translation of a page needs and produces: the page
 * path and its class name, the content type and scripting language
 * found by the parser, the tag libraries in use, and the line number
 * table of the generated servlet.
 *
 * The line number table also travels inside the generated class, in
 * the static fields __jspLineMap and __jspFiles written by XT, so that
 * loadLineNumberTable can find it for a running page.
 */
public class TranslationContext {

    private ServletContext context;
    private String servletPath;
    private HttpServletRequest request;
    private String className;
    /**
     * Defaults until the parser sets them from the page.
     */
    private String contentType = "text/html";
    private String language = "java";
    private Hashtable taglibs = new Hashtable();
    private JSPLineNumberTable lineNumberTable;

    /**
     * @param context the context the page belongs to.
     * @param servletPath the path of the page within the context.
     * @param request the request that caused the translation, or null.
     * @param outputDir not used; the getPathTo methods take it.
     */
    public TranslationContext(ServletContext context, String servletPath,
        HttpServletRequest request, String outputDir)
    {
        this.context = context;
        this.servletPath = servletPath;
        this.request = request;
        // Derived once, so the .java, .class and .xml files share one base name.
        this.className = JRunJSPStaticHelpers.getClassName(servletPath);
    }

    /**
     * Resolves rel against the directory of base; an absolute rel is
     * returned as it is. ("/a/b.jsp", "global.jsa") gives "/a/global.jsa".
     */
    public static String expandURI(String base, String rel) {
        if (rel.startsWith("/"))
            return rel;
        // A base with no '/' leaves rel as it is. ".." is not collapsed: ("/a/b.jsp", "../c.jsp")
        // gives "/a/../c.jsp".
        return base.substring(0, base.lastIndexOf('/') + 1) + rel;
    }

    /**
     * Resolves rel against the directory of this page.
     */
    public String expandURI(String rel) {
        return expandURI(servletPath, rel);
    }

    /**
     * Returns the line number table of the page running in the given
     * context, read from the generated class, or null if it has none.
     */
    public static LineNumberTable loadLineNumberTable(PageContext pageContext) {
        if (pageContext == null || pageContext.getPage() == null)
            return null;
        try {
            Class pageClass = pageContext.getPage().getClass();
            // The fields are static, hence get(null). A page class without them, or with them
            // inaccessible, gives null.
            String[] map = (String[]) pageClass.getField("__jspLineMap").get(null);
            String[] files = (String[]) pageClass.getField("__jspFiles").get(null);
            // the map is split in pieces to stay within the class file limits
            StringBuffer sb = new StringBuffer();
            // The pieces are joined in array order.
            for (int i = 0; i < map.length; i++)
                sb.append(map[i]);
            return new JSPLineNumberTable(sb.toString(), files);
        }
        catch (NoSuchFieldException e) {
            return null;
        }
        catch (IllegalAccessException e) {
            return null;
        }
    }

    public ServletContext getServletContext() {
        return context;
    }

    public String getServletPath() {
        return servletPath;
    }

    public String getClassName() {
        return className;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Returns the charset parameter of the content type, or ISO-8859-1.
     */
    public String getCharacterEncoding() {
        // Worked out on each call, so it follows the last setContentType.
        return HTMLTools.getCharEncoding(contentType);
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Null for a prefix not registered; the token manager uses this to decide whether "<p:name" is
     * an action.
     */
    public JRunTagLibraryInfo getTaglib(String prefix) {
        return (JRunTagLibraryInfo) taglibs.get(prefix);
    }

    public void putTaglib(String prefix, JRunTagLibraryInfo taglib) {
        // A later call with the same prefix replaces the earlier taglib; Hashtable throws
        // NullPointerException for a null prefix or taglib.
        taglibs.put(prefix, taglib);
    }

    public String getPathToJavaFile(String outputDir) {
        return outputDir + File.separator + className + ".java";
    }

    public String getPathToClassFile(String outputDir) {
        return outputDir + File.separator + className + ".class";
    }

    public String getPathToXMLFile(String outputDir) {
        return outputDir + File.separator + className + ".xml";
    }

    /**
     * Returns the line number table of the servlet generated last.
     */
    public JSPLineNumberTable getLineNumberTable() {
        return lineNumberTable;
    }

    /**
     * Package private: only translation code in this package sets it.
     */
    void setLineNumberTable(JSPLineNumberTable lineNumberTable) {
        this.lineNumberTable = lineNumberTable;
    }

    /**
     * Keeps the code of a script page in the request that caused the
     * translation, where the generated page picks it up to compile it.
     */
    public void setScriptingCode(String code) {
        // With no request the code is kept nowhere.
        if (request != null)
            request.setAttribute(JRunJspPage.SCRIPT_KEY, code);
    }

    /**
     * Keeps the declarations of a script page, like setScriptingCode.
     */
    public void setDeclarationCode(String code) {
        if (request != null)
            request.setAttribute(JRunJspPage.DECLARATION_KEY, code);
    }
}
