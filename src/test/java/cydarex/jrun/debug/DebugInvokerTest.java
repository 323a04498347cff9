/*
 * Starts a sample server in debug mode with one compiled servlet, Frames, which reads the thread's
 * ServletExecutionStack and prints the first frame's servlet name and its request, form, cookie
 * and session entries. One test sends a request carrying cfasdebugsessionid and then a plain
 * request over a single keep-alive connection, and checks that only the first reports a frame. The
 * other test checks that a debug start fails when local.properties lists only the license service.
 */
package cydarex.jrun.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cydarex.jrun.SampleServer;

/** -debug: the StackManager invoker keeps servlet frames for requests marked cfasdebugsessionid. */
public class DebugInvokerTest {
    /**
     * Shared by both tests: created and started once in start, and stopped in stop.
     */
    static SampleServer server;

    /**
     * Source of the Frames servlet. It stores session value s=4 before reading the stack, so the
     * session scope it prints already holds that value. getScopeData returns parallel arrays, with
     * names in row 0 and values in row 2. A missing stack prints frames=none and an empty one
     * prints frames=0.
     */
    static final String FRAMES =
        "import cydarex.jrun.NameSpace;\n"
        + "import cydarex.jrun.debug.*;\n"
        + "import javax.servlet.http.*;\n"
        + "public class Frames extends HttpServlet {\n"
        + "  public void service(HttpServletRequest req, HttpServletResponse res) throws java.io.IOException {\n"
        + "    req.getSession(true).putValue(\"s\", \"4\");\n"
        + "    java.io.PrintWriter out = res.getWriter();\n"
        + "    ServletExecutionStack stack = (ServletExecutionStack)\n"
        + "        ((NameSpace) Thread.currentThread()).resolveName(ServletExecutionStack.ATTRIBUTE);\n"
        + "    if (stack == null) { out.println(\"frames=none\"); return; }\n"
        + "    ServletFrame[] frames = stack.getFrames();\n"
        + "    out.println(\"frames=\" + frames.length);\n"
        + "    if (frames.length == 0) return;\n"
        + "    out.println(\"servlet=\" + frames[0].getServletName());\n"
        + "    String[] scopes = {\"request\", \"form\", \"cookie\", \"session\"};\n"
        + "    for (int i = 0; i < scopes.length; i++) {\n"
        + "      Object[][] data = frames[0].getScopeData(scopes[i]);\n"
        + "      for (int j = 0; j < data[0].length; j++) out.println(scopes[i] + \".\" + data[0][j] + \"=\" + data[2][j]);\n"
        + "    }\n"
        + "  }\n"
        + "}\n";

    @BeforeClass
    public static void start() throws Exception {
        server = new SampleServer();
        server.compile("default-app/WEB-INF/classes", "Frames.java", FRAMES);
        // A single listener thread with keep-alive on means the two requests of the test share one
        // connection and are handled one after the other.
        server.start("-debug", "web.keepalive.active=true", "web.endpoint.main.max.threads=1");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void framesForMarkedRequestsOnly() throws Exception {
        // x=2 arrives as form data and c=3 as a cookie, next to the debug marker in the query.
        // With no Connection header the connection stays open for the plain request.
        String marked = "GET /servlet/Frames?cfasdebugsessionid=1&x=2 HTTP/1.1\r\nHost: h\r\n"
            + "Cookie: c=3\r\n\r\n";
        String plain = "GET /servlet/Frames HTTP/1.1\r\nHost: h\r\nConnection: close\r\n\r\n";
        String both = server.http(marked + plain);
        // Searching from index 5 skips the first response's status line at index 0, so second is
        // where the plain request's response begins.
        int second = both.indexOf("HTTP/1.1", 5);
        String first = both.substring(0, second);
        assertTrue(first, first.contains("servlet=Frames"));
        assertTrue(first, first.contains("form.x=2"));
        assertTrue(first, first.contains("cookie.c=3"));
        assertTrue(first, first.contains("session.s=4"));
        // The expected text is frames=0 rather than frames=none, so the unmarked request still
        // finds a stack, but one with no frames.
        assertTrue(both, both.substring(second).contains("frames=0"));
    }

    @Test
    public void debugWithoutWebappServicesFails() throws Exception {
        File dir = Files.createTempDirectory("nodebug").toFile();
        // A server directory whose local.properties runs only the license service.
        Files.write(new File(dir, "local.properties").toPath(), Arrays.asList("jrun.services=license"));
        // For this configuration the start command with -debug must return exit code 6.
        assertEquals(6, SampleServer.jrun("-start", dir.getPath(), "-debug"));
    }
}
