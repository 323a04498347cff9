package cydarex.jrun.jsp;

import static cydarex.jrun.SampleServer.status;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cydarex.jrun.SampleServer;

/** JSP pages of the sample server: translated, compiled, loaded and run on request. */
public class JspPagesTest {
    static SampleServer server;

    /**
     * Shared header for the tag sources, all in package t.
     */
    static final String TAGS = "package t;\nimport javax.servlet.jsp.*;\nimport javax.servlet.jsp.tagext.*;\n";
    /**
     * Prints "Hello, <name>!" at the start tag and skips any body.
     */
    static final String HELLO_TAG = TAGS + "public class HelloTag extends TagSupport {\n"
        + " String name; public void setName(String n) { name = n; }\n"
        + " public int doStartTag() throws JspException {\n"
        + "  try { pageContext.getOut().print(\"Hello, \" + name + \"!\"); } catch (java.io.IOException e) { throw new JspException(); }\n"
        + "  return SKIP_BODY; } }\n";
    /** The tag library's start, with the hello tag. */
    static final String HELLO_TLD = "<?xml version=\"1.0\"?>\n<taglib><tlibversion>1.0</tlibversion><jspversion>1.1</jspversion><shortname>t</shortname>\n"
        + "<tag><name>hello</name><tagclass>t.HelloTag</tagclass><bodycontent>empty</bodycontent>"
        + "<attribute><name>name</name><required>true</required><rtexprvalue>true</rtexprvalue></attribute></tag>\n";
    /** With the JSP 1.1 DOCTYPE, whose DTD the root's global.properties maps to a file. */
    static final String TLD = HELLO_TLD.replace("<taglib>", "<!DOCTYPE taglib PUBLIC \"-//Sun Microsystems, Inc.//DTD JSP Tag "
            + "Library 1.1//EN\" \"http://java.sun.com/j2ee/dtds/web-jsptaglibrary_1_1.dtd\">\n<taglib>")
        + "<tag><name>wrap</name><tagclass>t.WrapTag</tagclass></tag>\n"
        + "<tag><name>upper</name><tagclass>t.UpperTag</tagclass><teiclass>t.UpperTEI</teiclass>"
        + "<attribute><name>times</name></attribute></tag>\n"
        + "<tag><name>raw</name><tagclass>t.RawTag</tagclass><bodycontent>tagdependent</bodycontent></tag>\n</taglib>\n";

    @BeforeClass
    public static void start() throws Exception {
        server = new SampleServer();
        String app = "default-app/";
        server.compile(app + "WEB-INF/classes",
            "t/HelloTag.java", HELLO_TAG,
            "t/WrapTag.java", TAGS + "public class WrapTag extends TagSupport {\n"
                + " void p(String s) throws JspException { try { pageContext.getOut().print(s); } catch (java.io.IOException e) { throw new JspException(); } }\n"
                + " public int doStartTag() throws JspException { p(\"[\"); return EVAL_BODY_INCLUDE; }\n"
                + " public int doEndTag() throws JspException { p(\"]\"); return EVAL_PAGE; } }\n",
            // repeats its body "times" times with the nested variable n counting down, then
            // writes the whole body upper-cased
            "t/UpperTag.java", TAGS + "public class UpperTag extends BodyTagSupport {\n"
                + " int times = 1; public void setTimes(int t) { times = t; }\n"
                + " public int doStartTag() { pageContext.setAttribute(\"n\", Integer.valueOf(times)); return EVAL_BODY_TAG; }\n"
                + " public int doAfterBody() throws JspException {\n"
                + "  if (--times > 0) { pageContext.setAttribute(\"n\", Integer.valueOf(times)); return EVAL_BODY_TAG; }\n"
                + "  try { bodyContent.getEnclosingWriter().print(bodyContent.getString().toUpperCase()); } catch (java.io.IOException e) { throw new JspException(); }\n"
                + "  return SKIP_BODY; } }\n",
            "t/UpperTEI.java", TAGS + "public class UpperTEI extends TagExtraInfo {\n"
                + " public VariableInfo[] getVariableInfo(TagData d) { return new VariableInfo[] { new VariableInfo(\"n\", \"Integer\", true, VariableInfo.NESTED) }; } }\n",
            "t/RawTag.java", TAGS + "public class RawTag extends BodyTagSupport {\n"
                + " public int doAfterBody() throws JspException {\n"
                + "  try { bodyContent.getEnclosingWriter().print(\"raw(\" + bodyContent.getString() + \")\"); } catch (java.io.IOException e) { throw new JspException(); }\n"
                + "  return SKIP_BODY; } }\n",
            "b/Person.java", "package b;\npublic class Person {\n String name = \"nobody\"; int age;\n"
                + " public String getName() { return name; } public void setName(String n) { name = n; }\n"
                + " public int getAge() { return age; } public void setAge(int a) { age = a; } }\n");
        server.write(app + "WEB-INF/tlds/t.tld", TLD);
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    /** The body of the response to a GET, with the error page's (repeated) HTML escapes undone. */
    static String get(SampleServer s, String path) throws Exception {
        String r = s.get(path);
        // Undoes &amp; until nothing changes, so an escape repeated by the error page collapses.
        // For example, "&amp;amp;lt;" becomes "&amp;lt;", then "&lt;", and the next line turns it
        // into "<".
        for (String prev = null; !r.equals(prev); ) {
            prev = r;
            r = r.replace("&amp;", "&");
        }
        return r.replace("&#39;", "'").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">");
    }

    static File page(String path, String text) throws Exception {
        return server.write("default-app/" + path, text);
    }

    @Test
    public void samplePageRunsAndChangedPageIsRetranslated() throws Exception {
        String r = get(server, "/hello.jsp?name=Ann");
        // The sample page's counter goes up by one on each request, so the second request reads
        // "shown 2".
        assertTrue(r, status(r) == 200 && r.contains("Hello, Ann!") && r.contains("<li>5 x 5 = 25</li>"));
        assertTrue(r, r.contains("shown 1 time(s)") && r.matches("(?s).*Today is \\d{4}-\\d\\d-\\d\\d\\..*"));
        assertTrue(get(server, "/hello.jsp").contains("shown 2 time(s)"));

        File f = page("change.jsp", "one <%= 1 %>\n");
        assertTrue(get(server, "/change.jsp").contains("one 1"));
        // The second version gets a time two seconds past the first, so the page is translated
        // again.
        page("change.jsp", "two <%= 2 %>\n").setLastModified(f.lastModified() + 2000);
        assertTrue(get(server, "/change.jsp").contains("two 2"));

        // ?jsp_precompile compiles the page without running it
        page("pre.jsp", "RAN <%= 3 %>\n");
        r = get(server, "/pre.jsp?jsp_precompile");
        // The response is 200 but the page did not run, and the class file already exists under
        // WEB-INF/jsp.
        assertTrue(r, status(r) == 200 && !r.contains("RAN"));
        String cls = JRunJSPStaticHelpers.getClassName("/pre.jsp");
        assertTrue(new File(server.dir, "default-app/WEB-INF/jsp/" + cls + ".class").exists());
        assertTrue(get(server, "/pre.jsp?jsp_precompile=false").contains("RAN 3"));
        // A jsp_precompile value other than the ones above gives 500.
        assertTrue(status(get(server, "/pre.jsp?jsp_precompile=maybe")) == 500);
        assertTrue(status(get(server, "/none.jsp")) == 404);
    }

    @Test
    public void errorsNameTheJspFileAndLine() throws Exception {
        page("cerr.jsp", "<html>\n<% int x = \"abc\"; %>\n</html>\n");
        String r = get(server, "/cerr.jsp");
        assertTrue(r, status(r) == 500 && r.contains("Found 1 errors in JSP file:")
            && r.matches("(?s).*default-app[/\\\\]cerr\\.jsp:2:.*incompatible types.*"));

        page("rerr.jsp", "<html>\nline 2\n<%\n  String s = null;\n  s.length();\n%>\n</html>\n");
        r = get(server, "/rerr.jsp");
        assertTrue(r, status(r) == 500 && r.contains("Exception thrown on line '5' from page '")
            && r.contains("rerr.jsp'") && r.contains("NullPointerException"));

        page("perr.jsp", "<html>\n<%@ page %>\n");
        r = get(server, "/perr.jsp");
        assertTrue(r, r.contains("Could not parse the page: Encountered \"%>\" at line 2"));

        page("inerr.jsp", "<%@ include file=\"nothere.jsp\" %>\n");
        r = get(server, "/inerr.jsp");
        assertTrue(r, r.contains("include directive at line 1: Resource not found for /nothere.jsp"));

        // a tag-dependent body without its end tag once read past the end of the page for ever
        page("open.jsp", "<%@ taglib uri=\"/WEB-INF/tlds/t.tld\" prefix=\"t\" %>\n<t:raw>never closed\n");
        r = get(server, "/open.jsp");
        assertTrue(r, r.contains("Could not parse the page: Tag raw has no end tag."));
    }

    @Test
    public void includesForwardsAndBeans() throws Exception {
        File frag = page("inc/frag.txt", "fragment <%= 1 + 1 %>\n");
        page("inc/part.jsp", "part for <%= request.getParameter(\"who\") %>\n");
        page("main.jsp", "<html>\n<%@ include file=\"inc/frag.txt\" %>\n"
            + "<jsp:include page=\"inc/part.jsp\" flush=\"true\">\n  <jsp:param name=\"who\" value=\"<%= \\\"A\\\" + 1 %>\"/>\n</jsp:include>\nend\n");
        String r = get(server, "/main.jsp");
        // The static include is translated into the page, giving "fragment 2". jsp:include runs
        // part.jsp with who computed as "A1".
        assertTrue(r, r.matches("(?s).*fragment 2\\s+part for A1\\s+end.*"));
        // a change to an included file translates the including page again
        page("inc/frag.txt", "changed <%= 3 %>\n").setLastModified(frag.lastModified() + 2000);
        assertTrue(get(server, "/main.jsp").contains("changed 3"));

        page("fwd.jsp", "not shown\n<jsp:forward page=\"/inc/part.jsp\">\n  <jsp:param name=\"who\" value=\"B b\"/>\n</jsp:forward>\n");
        r = get(server, "/fwd.jsp");
        // The forward drops the output buffered before it.
        assertTrue(r, r.contains("part for B b") && !r.contains("not shown"));

        page("bean.jsp", "<jsp:useBean id=\"p\" class=\"b.Person\" scope=\"request\">\n<jsp:setProperty name=\"p\" property=\"*\"/>\n</jsp:useBean>\n"
            + "name=<jsp:getProperty name=\"p\" property=\"name\"/> age=<jsp:getProperty name=\"p\" property=\"age\"/> twice=<%= p.getAge() * 2 %>\n");
        r = get(server, "/bean.jsp?name=Ann&age=41");
        // property="*" sets name and age from the request parameters. Without them the bean keeps
        // nobody and 0.
        assertTrue(r, r.contains("name=Ann age=41 twice=82"));
        assertTrue(get(server, "/bean.jsp").contains("name=nobody age=0"));
    }

    @Test
    public void taglibAndErrorPage() throws Exception {
        page("tags.jsp", "<%@ taglib uri=\"/WEB-INF/tlds/t.tld\" prefix=\"t\" %>\n"
            + "<t:hello name=\"<%= \\\"wor\\\" + \\\"ld\\\" %>\"/>\n"
            + "<t:wrap>in <t:hello name=\"x\"/></t:wrap>\n"
            + "<t:upper times=\"2\">abc<%= n %> </t:upper>\n"
            // a tag-dependent tag inside another once left its id open: "does not match"
            + "<t:wrap><t:raw><b>no <%= jsp %></b></t:raw></t:wrap>\n");
        String r = get(server, "/tags.jsp");
        // upper with times=2 runs its body with n at 2 and then 1, gathers "abc2 abc1 ", and
        // writes it upper-cased. raw prints its body unparsed.
        assertTrue(r, r.contains("Hello, world!") && r.contains("[in Hello, x!]") && r.contains("ABC2 ABC1 ")
            && r.contains("[raw(<b>no <%= jsp %></b>)]"));

        page("oops.jsp", "<%@ page errorPage=\"error.jsp\" %>\nbefore\n<% if (true) throw new IllegalStateException(\"boom\"); %>\n");
        page("error.jsp", "<%@ page isErrorPage=\"true\" %>\nerror page: <%= exception.getClass().getName() %> <%= exception.getMessage() %>\n");
        r = get(server, "/oops.jsp");
        // The error page receives the thrown exception, and the output buffered before the throw
        // is dropped.
        assertTrue(r, r.contains("error page: java.lang.IllegalStateException boom") && !r.contains("before"));
    }

    @Test
    public void outsideCompilerSetting() throws Exception {
        SampleServer other = new SampleServer();
        try {
            other.write("default-app/ok.jsp", "sum <%= 2 + 3 %>\n");
            other.write("default-app/bad.jsp", "x\ny\n<% undefinedCall(); %>\n");
            String javac = new File(System.getProperty("java.home"), "bin/javac").getPath();
            // The command runs the JDK's javac with its classpath, output directory and source
            // file taken from %c, %d and %f.
            other.start("javac.compiler=" + javac + " -nowarn -classpath %c -d %d %f");
            assertTrue(get(other, "/ok.jsp").contains("sum 5"));
            String r = get(other, "/bad.jsp");
            assertTrue(r, r.matches("(?s).*bad\\.jsp:3:.*cannot find symbol.*"));
            // The error must be read from the outside compiler's output, not reported as zero
            // errors.
            assertFalse(r.contains("Found 0 errors"));
        } finally {
            other.stop();
        }
    }
}
