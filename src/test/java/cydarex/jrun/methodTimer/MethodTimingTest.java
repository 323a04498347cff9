package cydarex.jrun.methodTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cydarex.jrun.SampleServer;

/**
 * The sample server with timing.enabled=true: servlets loaded from WEB-INF/classes are rewritten
 * with the sample's timing settings, and the stats servlet, last in a chain, appends the timings.
 */
public class MethodTimingTest {
    static SampleServer server;

    /** Numeric constants of each pool kind; a static method, which is left untimed. */
    static final String TIMED = """
        import java.io.*; import javax.servlet.http.*;
        public class Timed extends HttpServlet {
          public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            res.setContentType("text/html");
            PrintWriter out = res.getWriter();
            out.println("<html><body>");
            out.println(part());
            out.println(part());
            out.println(123456789012L);
            out.println(2.75d);
            out.println(1.25f);
            out.println(1234567);
            out.println(label());
            out.println("</body></html>");
          }
          String part() { return "<p>timed part</p>"; }
          static String label() { return "static label"; }
        }
        """;

    /** A branch, a loop, a try block and string concatenation, compiled for release 8. */
    static final String BAR_LOOP = """
        import java.io.*; import javax.servlet.http.*;
        public class BarLoop extends HttpServlet {
          public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            res.setContentType("text/html");
            String bar = "";
            try {
              int n = Integer.parseInt(req.getParameter("n"));
              for (int i = 0; i < n; i++) bar += "=";
            } catch (NumberFormatException e) {
              bar = "no number";
            }
            PrintWriter out = res.getWriter();
            if (bar.length() > 3) out.println("<p>long " + bar + "</p>"); else out.println("<p>" + bar + "</p>");
          }
        }
        """;

    /** Compiled for this JDK, its string concatenation is an invokedynamic call. */
    static final String CONCAT = """
        import java.io.*; import javax.servlet.http.*;
        public class Concat extends HttpServlet {
          public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            res.setContentType("text/html");
            res.getWriter().println("<html><body>" + req.getQueryString() + "</body></html>");
          }
        }
        """;

    @BeforeClass
    public static void start() throws Exception {
        server = new SampleServer();
        // compiled with -g, as build tools do, so the methods carry local variable tables
        server.compile("default-app/WEB-INF/classes", List.of("--release", "8"),
                "Timed.java", TIMED, "BarLoop.java", BAR_LOOP);
        // Compiled without --release, unlike the two above, so its concatenation is an
        // invokedynamic call, which the last test expects the rewriter to reject.
        server.compile("default-app/WEB-INF/classes", "Concat.java", CONCAT);
        // Each mapping chains stats after the servlet, so its table follows the servlet's output;
        // includecalls brings PrintWriter calls into the timings.
        server.start("timing.enabled=true", "timing.includecalls=java.io.PrintWriter.*",
                "default-app.webapp.servlet-mapping./timed=Timed,stats",
                "default-app.webapp.servlet-mapping./loop=BarLoop,stats",
                "default-app.webapp.servlet-mapping./concat=Concat,stats");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** The stats table's count for a method, or for a call from it when call is given. */
    static int count(String page, String method, String call) {
        // A row holds the count, the method and the called method; an empty call matches the
        // method's own row. All matching rows are summed.
        Matcher m = Pattern.compile("align=right>(\\d+)</td><td[^>]*>" + Pattern.quote(method)
                + "</td><td[^>]*>" + Pattern.quote(call) + "</td>").matcher(page);
        int sum = 0;
        while (m.find()) {
            sum += Integer.parseInt(m.group(1));
        }
        return sum;
    }

    @Test
    public void chainAppendsTimedMethods() throws Exception {
        // Run twice: the second request must again show 1 and 2, not totals across requests.
        for (int i = 0; i < 2; i++) {
            String r = server.get("/timed");
            int end = r.indexOf("</body>");
            // The stats table comes after </body>, so it is appended to the servlet's output.
            assertTrue(r, end > 0 && r.indexOf("Request Statistics") > end);
            assertTrue(r, r.contains("<p>timed part</p>") && r.contains("Execution time: "));
            // the constants survive the rewritten constant pool
            assertTrue(r, r.replace("\r\n", "\n").contains("\n123456789012\n2.75\n1.25\n1234567\nstatic label\n"));
            // each request shows its own counts: doGet once, part twice (and two calls to it)
            assertEquals(r, 1, count(r, "Timed.doGet", ""));
            assertEquals(r, 2, count(r, "Timed.part", ""));
            assertEquals(r, 2, count(r, "Timed.doGet", "Timed.part"));
            // a call right after another is timed too: println(part()) and println(label()), as
            // includecalls names PrintWriter over the default excludecalls
            assertEquals(r, 9, count(r, "Timed.doGet", "java.io.PrintWriter.println"));
            // label() is static, so it has no row.
            assertEquals(r, 0, count(r, "Timed.label", ""));
        }
    }

    @Test
    public void branchesLoopsAndTryBlocksAreTimed() throws Exception {
        // n=4 builds "====", longer than 3, so the long branch runs.
        String r = server.get("/loop?n=4");
        assertTrue(r, r.contains("<p>long ====</p>") && r.contains("Execution time: "));
        assertEquals(r, 1, count(r, "BarLoop.doGet", ""));
        // "x" throws NumberFormatException; "no number" has 9 characters, so the catch path also
        // takes the long branch.
        r = server.get("/loop?n=x");
        assertTrue(r, r.contains("<p>long no number</p>"));
        assertEquals(r, 1, count(r, "BarLoop.doGet", ""));
        // No error for BarLoop means its rewritten class loaded without the error Concat reports.
        assertFalse(server.log(), server.log().contains("error BarLoop"));
    }

    @Test
    public void invokedynamicClassRunsUntimed() throws Exception {
        String r = server.get("/concat?q1");
        assertTrue(r, r.contains("<html><body>q1</body>") && r.contains("Execution time: "));
        // The class runs unrewritten: it still answers and is chained, but has no timing rows.
        assertFalse(r, r.contains("Concat.doGet"));
        assertTrue(server.log(), server.log().contains("error Concat: Invalid constant pool in class Concat."));
    }
}
