/*
 * Exercises the proxy path of a sample server in two ways. Over HTTP, it compares responses
 * fetched directly with the same requests sent under /connector, and it reaches a second connector
 * "dead" whose proxy port has nothing listening. Over a raw socket to the jcp port, the inner
 * Proxy class speaks the binary protocol itself: int command codes followed by length-prefixed
 * strings. It asks for properties, sends requests, and answers the header questions the listener
 * puts back. The invoker tests set WDDX-encoded attributes, run the servlet Changer through
 * CFServletInvoker, and check which attributes the listener returns as changed.
 */
package cydarex.jrun.jrpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cydarex.jrun.SampleServer;

/**
 * The jcp listener and the /connector path of the sample server, and CFServletInvoker called over
 * the proxy protocol.
 */
public class ProxyConnectorTest implements JRunProxyProtocol {
    static SampleServer server;
    /**
     * Given to the dead connector as its proxy port. The tests expect connecting to it to fail.
     */
    static final int DEAD_PORT = SampleServer.freePort();
    static final String INVOKER = "com.cydarex.jrun.cfx.CFServletInvoker";
    /**
     * W and END wrap one WDDX value into a full packet, so the tests can compare returned
     * attributes as whole strings.
     */
    static final String W = "<wddxPacket version='1.0'><header/><data>";
    static final String END = "</data></wddxPacket>";

    /**
     * Echo answers 201 "Made", copies the X-In header to X-Echo, and prints the method, URI and
     * query and then the first body line. The drop parameter adds a cookie with max age 0.
     */
    static final String ECHO = "import javax.servlet.http.*;\n"
        + "public class Echo extends HttpServlet {\n"
        + "  public void service(HttpServletRequest req, HttpServletResponse res) throws java.io.IOException {\n"
        + "    res.setStatus(201, \"Made\");\n"
        + "    res.setContentType(\"text/plain\");\n"
        + "    res.setHeader(\"X-Echo\", req.getHeader(\"X-In\"));\n"
        + "    if (req.getParameter(\"drop\") != null) { Cookie c = new Cookie(\"gone\", \"x\"); c.setMaxAge(0); res.addCookie(c); }\n"
        + "    java.io.PrintWriter out = res.getWriter();\n"
        + "    out.println(req.getMethod() + \" \" + req.getRequestURI() + \"?\" + req.getQueryString());\n"
        + "    out.println(\"body=\" + req.getReader().readLine());\n"
        + "  }\n"
        + "}\n";

    /**
     * Changer doubles x, adds B to struct s and to the struct nested under IN in n, changes one
     * recordset field of r to "z", and leaves k alone. It prints x and k as they were before the
     * changes.
     */
    static final String CHANGER = "import java.util.*;\n"
        + "import javax.servlet.http.*;\n"
        + "import com.cydarex.util.SimpleRecordSet;\n"
        + "public class Changer extends HttpServlet {\n"
        + "  public void service(HttpServletRequest req, HttpServletResponse res) throws java.io.IOException {\n"
        + "    Double x = (Double) req.getAttribute(\"x\");\n"
        + "    req.setAttribute(\"x\", new Double(x.doubleValue() * 2));\n"
        + "    ((Hashtable) req.getAttribute(\"s\")).put(\"B\", \"two\");\n"
        + "    ((Hashtable) ((Hashtable) req.getAttribute(\"n\")).get(\"IN\")).put(\"B\", \"two\");\n"
        + "    try { ((SimpleRecordSet) req.getAttribute(\"r\")).setField(1, 0, \"z\"); }\n"
        + "    catch (Exception e) { throw new java.io.IOException(e.toString()); }\n"
        + "    res.getWriter().print(\"x=\" + x + \" k=\" + req.getAttribute(\"k\"));\n"
        + "  }\n"
        + "}\n";

    @BeforeClass
    public static void start() throws Exception {
        server = new SampleServer();
        // Arguments after the directory come in pairs of file name and source.
        server.compile("default-app/WEB-INF/classes", "Echo.java", ECHO, "Changer.java", CHANGER);
        // a second connector whose proxy port has no listener behind it
        server.start("dead.class=cydarex.jrun.connector.JRunConnector", "dead.proxyport=" + DEAD_PORT,
            "dead.send-path-info=true", "default-app.webapp.servlet-mapping./dead=dead");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** The response without its Date line, which may differ by a second. */
    static String undated(String response) {
        // (?m) lets ^ match at every line, so any Date header line ending in CRLF is removed.
        return response.replaceAll("(?m)^Date: .*\r\n", "");
    }

    @Test
    public void connectorGivesTheDirectResponse() throws Exception {
        assertEquals(undated(server.get("/index.html")), undated(server.get("/connector/index.html")));
        // Appended after each request target. Content-Length 11 matches "hello there".
        String post = " HTTP/1.0\r\nHost: 127.0.0.1\r\nX-In: hi\r\nContent-Type: text/plain\r\n"
            + "Content-Length: 11\r\n\r\nhello there";
        String direct = server.http("POST /servlet/Echo?a=1" + post);
        assertTrue(direct, direct.startsWith("HTTP/1.0 201 "));
        assertTrue(direct, direct.contains("X-Echo: hi\r\n"));
        assertTrue(direct, direct.endsWith("POST /servlet/Echo?a=1\r\nbody=hello there\r\n"));
        assertEquals(undated(direct), undated(server.http("POST /connector/servlet/Echo?a=1" + post)));
        // a cookie the servlet deletes is still deleted through the connector
        String dropped = server.http("POST /connector/servlet/Echo?drop" + post);
        // The cookie the servlet gave max age 0 comes back carrying an expires attribute.
        assertTrue(dropped, dropped.contains("Set-Cookie: gone=x;expires="));
        String missing = server.get("/connector/nothing.html");
        assertTrue(missing, missing.startsWith("HTTP/1.0 404 "));
    }

    @Test
    public void connectorReportsAListenerThatIsNotThere() throws Exception {
        String r = server.get("/dead/index.html");
        assertTrue(r, r.startsWith("HTTP/1.0 500 "));
        assertTrue(r, r.contains("Could not connect to the server at 127.0.0.1:" + DEAD_PORT));
    }

    @Test
    public void listenerAnswersTheMappingRequest() throws Exception {
        try (Proxy p = new Proxy()) {
            // Both property requests are written before one flush, and their answers are read back
            // in the same order.
            p.out.writeInt(PROXY_GET_PROPS);
            p.writeString("servlet-mappings");
            p.out.writeInt(PROXY_GET_PROPS);
            p.writeString("other");
            p.out.flush();
            assertEquals(PROXY_PUT_PROPS, p.in.readInt());
            String maps = p.readString();
            // A leading CRLF lets the first line of the listing also match as a whole line.
            assertTrue(maps, ("\r\n" + maps).contains("\r\n/=default-app\r\n"));
            assertEquals(PROXY_PUT_PROPS, p.in.readInt());
            // The unknown property comes back with length 0, which readString turns into null.
            assertEquals(null, p.readString());
            // the connection still takes a request after the mapping requests
            Map<String, String> r = p.request(null, null);
            assertEquals("200", r.get("status"));
            assertTrue(r.get("body"), r.get("body").contains("The server is running."));
        }
    }

    @Test
    public void invokerRunsTheTargetAndReturnsChangedVariables() throws Exception {
        try (Proxy p = new Proxy()) {
            // attribute adds the com.cydarex.cfx. prefix, and the listener returns changed values
            // under the prefixed names.
            p.attribute("x", W + "<number>21</number>" + END);
            p.attribute("k", W + "<string>same</string>" + END);
            p.attribute("s", W + "<struct><var name='A'><string>a</string></var></struct>" + END);
            p.attribute("n", W + "<struct><var name='IN'><struct><var name='A'><string>a</string></var></struct></var></struct>" + END);
            p.attribute("r", W + "<recordset rowCount='2' fieldNames='N'><field name='N'>"
                + "<string>x</string><string>y</string></field></recordset>" + END);
            // Not a WDDX packet, so it is not expected to come back.
            p.attribute("bad", "not a packet");
            Map<String, String> r = p.request(INVOKER, "Changer");
            assertEquals("200", r.get("status"));
            // The body shows the values from before the change. x prints as "21.0" because it is a
            // Double.
            assertEquals("x=21.0 k=same", r.get("body"));
            assertEquals(W + "<number>42</number>" + END, r.get("com.cydarex.cfx.x"));
            assertTrue(r.toString(), r.get("com.cydarex.cfx.s").contains("<var name='B'><string>two</string></var>"));
            // a change inside a nested structure counts as a change too
            assertTrue(r.toString(), r.get("com.cydarex.cfx.n").contains("<var name='B'><string>two</string></var>"));
            assertTrue(r.toString(), r.get("com.cydarex.cfx.r").contains("<string>x</string><string>z</string>"));
            // Attributes that did not change, or could not be read as packets, are absent from the
            // reply.
            assertFalse(r.toString(), r.containsKey("com.cydarex.cfx.k"));
            assertFalse(r.toString(), r.containsKey("com.cydarex.cfx.bad"));
        }
    }

    @Test
    public void invokerAnswers404WithoutAKnownTarget() throws Exception {
        try (Proxy p = new Proxy()) {
            Map<String, String> r = p.request(INVOKER, "NoSuchServlet");
            assertEquals("404", r.get("status"));
            assertTrue(r.get("body"), r.get("body").contains("The target servlet named in the request was not found."));
            // without the JRUN_TARGET header, which the listener then asks the caller for
            r = p.request(INVOKER, null);
            assertEquals("404", r.get("status"));
            assertTrue(r.get("asked"), ("," + r.get("asked") + ",").contains(",JRUN_TARGET,"));
            assertTrue(r.get("body"), r.get("body").contains("The request does not name a target servlet."));
        }
    }

    /** A caller speaking the proxy protocol to the jcp listener, as a web-server connector does. */
    class Proxy implements AutoCloseable {
        /**
         * Field initializers run before the constructor body, so the connection is already open
         * when the read timeout is set. The 30-second timeout makes a silent listener fail the
         * test instead of hanging it.
         */
        final Socket socket = new Socket("127.0.0.1", server.jcpPort);
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        final DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));

        Proxy() throws IOException {
            socket.setSoTimeout(30000);
        }

        void writeString(String s) throws IOException {
            writeString(out, s);
        }

        /**
         * Writes an int length and then the bytes. null and "" both go out as length 0. writeBytes
         * keeps only the low byte of each char, so only Latin-1 text is sent intact.
         */
        void writeString(DataOutputStream o, String s) throws IOException {
            o.writeInt(s == null ? 0 : s.length());
            if (s != null)
                o.writeBytes(s);
        }

        String readString() throws IOException {
            // A length of zero or less reads as null, so null and an empty string cannot be told
            // apart.
            int n = in.readInt();
            if (n <= 0)
                return null;
            byte[] b = new byte[n];
            in.readFully(b);
            return new String(b, "ISO-8859-1");
        }

        /**
         * Queues one PROXY_SET_ATTRIBUTE command in the buffered stream. It goes out with the next
         * flush, which is in request.
         */
        void attribute(String name, String packet) throws IOException {
            out.writeInt(PROXY_SET_ATTRIBUTE);
            writeString("com.cydarex.cfx." + name);
            writeString(packet);
        }

        /**
         * Sends GET / (to the servlet named target, if given, with a JRUN_TARGET header naming
         * jrunTarget) and answers the listener until it finishes. Returns status, body, the header
         * the listener asked for, and the attributes it sent back.
         */
        Map<String, String> request(String target, String jrunTarget) throws IOException {
            // The target is sent as its own command on the socket, before the service block.
            if (target != null) {
                out.writeInt(PROXY_SET_JRUN_TARGET);
                writeString(target);
            }
            // The request variables are written to a buffer first, so the block can go out as
            // PROXY_SERVICE_30, its byte count, and then the buffered commands, which end with
            // their own PROXY_SERVICE_30.
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            DataOutputStream b = new DataOutputStream(buf);
            // Pairs of a command code, written as a string for the array, and its value.
            String[] vars = {"" + PROXY_SET_REQUEST_METHOD, "GET", "" + PROXY_SET_REQUEST_URI, "/",
                "" + PROXY_SET_SERVER_NAME, "127.0.0.1", "" + PROXY_SET_SERVER_PORT, "80",
                "" + PROXY_SET_SERVER_PROTOCOL, "HTTP/1.0"};
            for (int i = 0; i < vars.length; i += 2) {
                b.writeInt(Integer.parseInt(vars[i]));
                writeString(b, vars[i + 1]);
            }
            if (jrunTarget != null) {
                b.writeInt(PROXY_SET_HEADER);
                writeString(b, "JRUN_TARGET");
                writeString(b, jrunTarget);
            }
            b.writeInt(PROXY_SERVICE_30);
            out.writeInt(PROXY_SERVICE_30);
            out.writeInt(buf.size());
            buf.writeTo(out);
            out.flush();

            Map<String, String> r = new HashMap<>();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Handles listener commands until PROXY_FINISH. Status is an int followed by a reason
            // that is thrown away. Header values go under "header <name>". Client data is a
            // length-prefixed block appended to the body. Attributes are kept under their own
            // names. Any other code throws, so unexpected traffic fails the test.
            for (int cmd; (cmd = in.readInt()) != PROXY_FINISH; ) {
                if (cmd == PROXY_PUT_STATUS) {
                    r.put("status", "" + in.readInt());
                    readString();
                } else if (cmd == PROXY_PUT_HEADER_VALUE) {
                    r.put("header " + readString(), readString());
                } else if (cmd == PROXY_PUT_CLIENT) {
                    byte[] d = new byte[in.readInt()];
                    in.readFully(d);
                    body.write(d);
                } else if (cmd == PROXY_GET_HEADER) {
                    // Joins repeated questions with commas: asking for A and then B gives "A,B".
                    r.merge("asked", readString(), (a, n) -> a + "," + n);
                    writeString(null);
                    // The listener waits for this answer before it goes on, so it must be flushed
                    // now.
                    out.flush();
                } else if (cmd == PROXY_SET_ATTRIBUTE) {
                    r.put(readString(), readString());
                } else {
                    throw new IOException("unexpected command " + cmd);
                }
            }
            r.put("body", body.toString("ISO-8859-1"));
            return r;
        }

        public void close() throws IOException {
            socket.close();
        }
    }
}
