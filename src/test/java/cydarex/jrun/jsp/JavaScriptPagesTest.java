/*
 * Runs JSP pages whose scripting language is JavaScript on the sample server's settings. It checks
 * their output, the reuse of the compiled script class after a restart, recompiling after a page
 * change, how errors are reported, refusal when no engine is configured, and the session start
 * from a global.jsa file. Pages are written into the default app with page. compiled reads the
 * modification time of a page's generated _js class file to tell whether it was compiled again.
 * The tests share one static server, except the refusal test, which starts and stops its own.
 */
package cydarex.jrun.jsp;

import static cydarex.jrun.SampleServer.status;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cydarex.jrun.SampleServer;

/** Pages in JavaScript (language="javascript") and global.jsa, on the sample server's settings. */
public class JavaScriptPagesTest {
    static SampleServer server;

    /**
     * Prints [1] to [n], then n(n+1)/2 and twice(n). For n=3 that is "[1][2][3]", sum=6 and
     * twice=6.
     */
    static final String LOOP = "<%@ page language=\"javascript\" %>\n"
        + "<%! function twice(x) { return 2 * x; } %>\n"
        + "<%\n"
        + "var n = parseInt(request.getParameter(\"n\"));\n"
        + "for (var i = 1; i <= n; i++) { out.print(\"[\" + i + \"]\"); }\n"
        + "%>\nsum=<%= n * (n + 1) / 2 %> twice=<%= twice(n) %>\n";

    @BeforeClass
    public static void start() throws Exception {
        server = new SampleServer();
        page("js/loop.jsp", LOOP);
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    static File page(String path, String text) throws Exception {
        return server.write("default-app/" + path, text);
    }

    /** When the page's script was last compiled. */
    static long compiled(String path) {
        // The class file name comes from JRunJSPStaticHelpers plus "_js.class". If the file is
        // missing, lastModified gives 0.
        String cls = JRunJSPStaticHelpers.getClassName(path) + "_js.class";
        return new File(server.dir, "default-app/WEB-INF/jsp/" + cls).lastModified();
    }

    @Test
    public void pageRunsIsReusedAndRecompiledWhenChanged() throws Exception {
        String r = JspPagesTest.get(server, "/js/loop.jsp?n=3");
        assertTrue(r, status(r) == 200 && r.contains("[1][2][3]\nsum=6 twice=6"));
        long stamp = compiled("/js/loop.jsp");

        assertTrue(JspPagesTest.get(server, "/js/loop.jsp?n=2").contains("[1][2]\nsum=3 twice=4"));
        // after a restart the page loads the script class compiled before
        server.stop();
        server.start();
        assertTrue(JspPagesTest.get(server, "/js/loop.jsp?n=4").contains("[1][2][3][4]\nsum=10 twice=8"));
        // A stamp other than 0 shows the class file exists, and an unchanged stamp shows the
        // restart did not compile it again.
        assertTrue(stamp != 0 && stamp == compiled("/js/loop.jsp"));

        File f = page("js/loop.jsp", LOOP.replace("sum=", "total="));
        // Makes the rewritten page at least two seconds newer than before, so its change is
        // detected.
        f.setLastModified(f.lastModified() + 2000);
        assertTrue(JspPagesTest.get(server, "/js/loop.jsp?n=1").contains("[1]\ntotal=1 twice=2"));
        assertTrue(compiled("/js/loop.jsp") != stamp);
    }

    @Test
    public void errorsGiveThePageLineOrTheMissingLanguage() throws Exception {
        // the script keeps the page's lines: a syntax error on line 5, a runtime error on line 6
        page("js/syntax.jsp", "<%@ page language=\"javascript\" %>\n<html>\n<%\nvar a = 1;\nvar b = ;\n%>\n");
        String r = JspPagesTest.get(server, "/js/syntax.jsp");
        assertTrue(r, status(r) == 500 && r.matches("(?s).*_js:5:\\d+:syntax error.*"));
        page("js/runtime.jsp", "<%@ page language=\"javascript\" %>\n<%! var x = 1; %>\n<html>\n<%\n"
            + "out.print(x);\nnoSuchFunction(x);\n%>\n");
        r = JspPagesTest.get(server, "/js/runtime.jsp");
        assertTrue(r, status(r) == 500 && r.contains("Error running the script /js/runtime.jsp")
            && r.matches("(?s).*noSuchFunction.*line 6\\).*"));

        page("js/vb.jsp", "<%@ page language=\"vbscript\" %>\nhi\n");
        r = JspPagesTest.get(server, "/js/vb.jsp");
        assertTrue(r, status(r) == 500
            && r.contains("No translation style sheet exists for the scripting language vbscript."));
    }

    @Test
    public void unconfiguredJavaScriptIsRefused() throws Exception {
        SampleServer bare = new SampleServer();
        try {
            bare.write("default-app/a.jsp", "<%@ page language=\"javascript\" %>\n<%= 1 + 1 %>\n");
            // An empty engines setting leaves JavaScript with no engine.
            bare.start("jsp.scripting.engines=");
            String r = JspPagesTest.get(bare, "/a.jsp");
            assertTrue(r, status(r) == 500
                && r.contains("No script engine is available for the scripting language javascript."));
        } finally {
            bare.stop();
        }
    }

    @Test
    public void globalJsaStartsEachNewSessionOnce() throws Exception {
        // The global.jsa in g counts session starts in the servlet context and greets each new
        // session with its number.
        page("g/global.jsa", "<%!\n public void sessionInit(HttpSession session) {\n"
            + "  Integer n = (Integer) getServletContext().getAttribute(\"starts\");\n"
            + "  n = Integer.valueOf(n == null ? 1 : n.intValue() + 1);\n"
            + "  getServletContext().setAttribute(\"starts\", n);\n"
            + "  session.setAttribute(\"greeting\", \"welcome #\" + n);\n } %>\n");
        String show = "<%@ page language=\"javascript\" %>\n"
            + "<%= session.getAttribute(\"greeting\") %>, starts <%= application.getAttribute(\"starts\") %>\n";
        page("g/page.jsp", show);
        page("other/page.jsp", show);

        String r = server.get("/g/page.jsp");
        assertTrue(r, r.contains("welcome #1, starts 1"));
        Matcher m = Pattern.compile("jrunsessionid=\\w+").matcher(r);
        assertTrue(r, m.find());
        // Sending the session cookie back keeps the same session, so sessionInit does not run
        // again. The next request without a cookie starts session #2.
        String again = server.http("GET /g/page.jsp HTTP/1.0\r\nCookie: " + m.group() + "\r\n\r\n");
        assertTrue(again, again.contains("welcome #1, starts 1"));
        assertTrue(server.get("/g/page.jsp").contains("welcome #2, starts 2"));
        // a directory without a global.jsa starts its sessions bare
        assertTrue(server.get("/other/page.jsp").contains("null, starts 2"));
    }
}
