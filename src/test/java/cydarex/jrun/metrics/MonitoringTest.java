/*
 * Starts one sample server for the whole class, with a one-second metrics interval, a metrics log
 * format padded to roughly 640 bytes per line, and log files that rotate at 1k with two kept. The
 * tests then reach that server only over HTTP and through its log directory. They read counters
 * from /metrics, watch metrics lines collect in the log files, talk to /namespace in its binary
 * protocol, and fetch a servlet chained to the stats servlet. metric() pulls one number out of a
 * metrics page, nameSpace() sends one serialized command and returns a stream over the reply, and
 * error() reads the error form of a reply.
 */
package cydarex.jrun.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cydarex.jrun.SampleServer;
import cydarex.jrun.naming.jdbc.NameSpaceColumn;

/**
 * The sample server's metrics service, its page (/metrics) and the name-space server
 * (/namespace); the sample runs with method timing off, so a chain ending in the stats servlet
 * shows only the request's time.
 */
public class MonitoringTest {
    /**
     * Shared by every test: created and started in start() and stopped in stop(), so no test may
     * stop or restart it.
     */
    static SampleServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new SampleServer();
        // The servlet is compiled into the default application's classes before start(), because
        // the /page mapping to Page,stats needs the class to exist when a request arrives.
        server.compile("default-app/WEB-INF/classes", "Page.java", """
            import java.io.*; import javax.servlet.http.*;
            public class Page extends HttpServlet {
              public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
                res.setContentType("text/html");
                res.getWriter().println("<html><body>page</body></html>");
              }
            }
            """);
        // a metrics line of about 640 bytes, so that a log file of 1k holds one of them
        server.start("metrics.interval=1", "default-app.webapp.servlet-mapping./page=Page,stats",
                "metrics.format=web: {web.handledRq} requests " + "x".repeat(600),
                "logging.logfile.rotationsize=1k", "logging.logfile.rotationfiles=2");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    static int metric(String page, String name) {
        // (?m) lets ^ and $ match at every line, \r? accepts CRLF line ends, and Pattern.quote
        // keeps the dot in a name such as web.handledRq literal; for example, the line
        // "web.handledRq = 12" yields 12.
        Matcher m = Pattern.compile("(?m)^" + Pattern.quote(name) + " = (\\d+)\r?$").matcher(page);
        // The whole page is the failure message, so a missing metric shows what the page held
        // instead.
        assertTrue(page, m.find());
        return Integer.parseInt(m.group(1));
    }

    @Test
    public void metricsPageCountsRequests() throws Exception {
        // The counters restart with each snapshot (every second here): retry until the requests
        // fall within one slice.
        boolean grew = false;
        // At most ten tries; the loop ends early at the first try in which both counters grew.
        for (int i = 0; i < 10 && !grew; i++) {
            String before = server.get("/metrics");
            int rq = metric(before, "web.handledRq"), out = metric(before, "web.bytesOut");
            for (int j = 0; j < 4; j++) {
                SampleServer.assertStatus(200, server.get("/index.html"));
            }
            String after = server.get("/metrics");
            // The count must rise by at least five, which is the four pages plus a /metrics
            // request. If a snapshot reset the counters between the two readings, the comparison
            // fails and the loop simply tries again.
            grew = metric(after, "web.handledRq") >= rq + 5 && metric(after, "web.bytesOut") > out;
            assertTrue(after, after.contains("Elapsed time for this slice: "));
            // Checked on every try, not only on the successful one.
            assertTrue(metric(after, "web.totalTh") > 0);
        }
        // Fails only when all ten tries crossed a snapshot boundary.
        assertTrue(grew);
    }

    @Test
    public void metricsAreLoggedEachIntervalInFilesThatKeepTheirSize() throws Exception {
        // Accepts a metrics line in either form: "web.handledRq=N" or the "web: N requests" format
        // set in start().
        Pattern line = Pattern.compile("web\\.handledRq=\\d+|web: \\d+ requests");
        int count = 0;
        // Polls every 100 ms for about ten seconds, recounting from zero each time, because
        // rotation can move earlier lines out of the current log.
        for (int i = 0; i < 100 && count < 3; i++) {
            Thread.sleep(100);
            count = 0;
            // The loop body is empty; each successful find() adds one to count.
            for (Matcher m = line.matcher(server.log()); m.find(); count++) { }
        }
        assertTrue(server.log(), count >= 3);
        File logs = new File(server.dir, "logs");
        // Waits up to about ten seconds for the second rotated file, which appears only after the
        // log has rotated twice.
        for (int i = 0; i < 100 && !new File(logs, "server_2.log").exists(); i++) {
            Thread.sleep(100);
        }
        // With rotationsize=1k and rotationfiles=2, the current log and both rotated files must
        // exist and none may exceed 1024 bytes.
        for (String name : new String[] {"server.log", "server_1.log", "server_2.log"}) {
            File f = new File(logs, name);
            assertTrue(name + " " + f.length(), f.exists() && f.length() <= 1024);
        }
    }

    /** POSTs a serialized request (ints, UTF strings, other objects) to the name-space server. */
    static ObjectInputStream nameSpace(Object... parts) throws Exception {
        // The server reads the parts back in this order, so the write method must match each
        // part's type.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        for (Object p : parts) {
            // An Integer is written as a 4-byte int and a String with writeUTF, which adds a
            // 2-byte length prefix; any other part is written as a serialized object.
            if (p instanceof Integer) out.writeInt((Integer) p);
            else if (p instanceof String) out.writeUTF((String) p);
            else out.writeObject(p);
        }
        // Without the flush, buffered block data could be missing from toByteArray().
        out.flush();
        // ISO-8859-1 maps each byte to exactly one char, so the binary data survives as a String
        // and body.length() equals the byte count that Content-Length needs.
        String body = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        String r = server.http("POST /namespace HTTP/1.0\r\nHost: 127.0.0.1\r\n"
                + "Content-Type: application/octet-stream\r\nContent-Length: " + body.length()
                + "\r\n\r\n" + body);
        SampleServer.assertStatus(200, r);
        assertTrue(r, r.contains("application/octet-stream"));
        // The same charset turns the reply body back into the exact bytes the server sent.
        byte[] reply = SampleServer.body(r).getBytes(StandardCharsets.ISO_8859_1);
        // The ObjectInputStream constructor reads the stream header at once, so a reply that is
        // not a serialization stream fails here.
        return new ObjectInputStream(new ByteArrayInputStream(reply));
    }

    /**
     * An error reply starts with the int 1 and then carries its message as a UTF string.
     */
    static String error(ObjectInputStream in) throws Exception {
        assertEquals(1, in.readInt());
        return in.readUTF();
    }

    @Test
    public void nameSpaceServerAnswersCommands() throws Exception {
        // Command 1 on its own returns status 0 followed by the int 1.
        ObjectInputStream in = nameSpace(1);
        assertEquals(0, in.readInt());
        assertEquals(1, in.readInt());

        in = nameSpace(2, "system");
        assertEquals(0, in.readInt());
        Vector<?> columns = (Vector<?>) in.readObject();
        assertEquals(2, columns.size());
        assertEquals("name", ((NameSpaceColumn) columns.get(0)).name);
        assertEquals("VARCHAR", ((NameSpaceColumn) columns.get(1)).typeName);

        Vector<String> names = new Vector<>(java.util.List.of("name", "value"));
        in = nameSpace(3, "system", names);
        assertEquals(0, in.readInt());
        boolean found = false;
        for (Object row : (Vector<?>) in.readObject()) {
            found |= ((Vector<?>) row).equals(new Vector<>(java.util.List.of("java.version",
                    System.getProperty("java.version"))));
        }
        assertTrue(found);

        // The metrics table: dotted metric names become column names with '-'; the current
        // values come first, then the history.
        in = nameSpace(2, "metrics");
        assertEquals(0, in.readInt());
        boolean column = false;
        // A metric column's name uses '-' while its alias keeps the dotted metric name.
        for (Object c : (Vector<?>) in.readObject()) {
            column |= "web-handledRq".equals(((NameSpaceColumn) c).name)
                    && "web.handledRq".equals(((NameSpaceColumn) c).alias);
        }
        assertTrue(column);
        in = nameSpace(3, "metrics", new Vector<>(java.util.List.of("web-totalTh", "startTime")));
        assertEquals(0, in.readInt());
        // Row 0 holds the current values, as the comment above states, so web-totalTh comes back
        // as a positive Integer and startTime as a Timestamp.
        Vector<?> first = (Vector<?>) ((Vector<?>) in.readObject()).get(0);
        assertTrue((Integer) first.get(0) > 0);
        assertTrue(first.get(1) instanceof java.sql.Timestamp);

        // An unknown command number and an unknown table each produce an error reply rather than
        // an HTTP failure.
        assertEquals("Unknown command: 9", error(nameSpace(9)));
        assertEquals("No table nosuch", error(nameSpace(2, "nosuch")));
        // Only vectors, object arrays and strings are read from a request.
        assertTrue(error(nameSpace(3, "system", new Hashtable<>())).contains("Unexpected class in request"));
    }

    @Test
    public void timingOffLeavesServletUntimed() throws Exception {
        // /page runs Page and then stats, so the reply holds both the page and the stats servlet's
        // execution time.
        String r = server.get("/page");
        assertTrue(r, r.contains("page</body>") && r.contains("Execution time: "));
        // With method timing off, no timing line for Page.doGet appears.
        assertFalse(r, r.contains("Page.doGet"));
    }
}
