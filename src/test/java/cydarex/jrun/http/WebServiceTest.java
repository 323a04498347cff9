/*
 * Builds three small servlets (one packed into a jar in WEB-INF/lib), a web.xml with a named
 * servlet, a welcome file and a 404 error page, and a second virtual-host application. It then
 * starts the sample server with the web and Zeus services. Each test talks to the running server
 * through raw request strings and checks status, headers and body text, using header to pull out
 * single header values. Echo reports servlet path, path info, parameter x, init parameter, context
 * attribute and cookies on one line, which most tests match by prefix. The last test counts how
 * many Sleepy requests overlap.
 */
package cydarex.jrun.http;

import static cydarex.jrun.SampleServer.assertStatus;
import static cydarex.jrun.SampleServer.body;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cydarex.jrun.SampleServer;

/**
 * The built-in HTTP listener against the sample server: static files, servlets, chains, several
 * applications, keep-alive, the Zeus endpoint and the licence's concurrency limit.
 */
public class WebServiceTest {
    /**
     * Shared across tests and started once in start.
     */
    static SampleServer server;
    /**
     * Picked before startup so that the same port goes into the zeus endpoint properties and into
     * the socket opened by zeusEndpoint.
     */
    static int zeusPort = SampleServer.freePort();

    static final String IMPORTS = "import java.io.*; import javax.servlet.*; import javax.servlet.http.*;\n";

    /**
     * With err set, Echo answers sendError(400) with that text. Otherwise type sets the response
     * content type, which the chain test uses to route the output through the text/x-upper mime
     * servlet. Under its web.xml name greeter, init stores the greeting as context attribute
     * started, so later requests by class name also see started=hi.
     */
    static final String ECHO = IMPORTS
        + "public class Echo extends HttpServlet {\n"
        + "  public void init() { if (getInitParameter(\"greeting\") != null) getServletContext().setAttribute(\"started\", getInitParameter(\"greeting\")); }\n"
        + "  protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {\n"
        + "    if (req.getParameter(\"err\") != null) { res.sendError(400, req.getParameter(\"err\")); return; }\n"
        + "    String type = req.getParameter(\"type\");\n"
        + "    res.setContentType(type != null ? type : \"text/plain\");\n"
        + "    String c = \"\"; Cookie[] cs = req.getCookies();\n"
        + "    for (int i = 0; cs != null && i < cs.length; i++) c += cs[i].getName() + \"=\" + cs[i].getValue() + \";\";\n"
        + "    res.addCookie(new Cookie(\"back\", \"yes\"));\n"
        + "    res.setHeader(\"X-Echo\", req.getHeader(\"X-Test\"));\n"
        + "    res.getWriter().println(\"servlet=\" + req.getServletPath() + \" info=\" + req.getPathInfo() + \" x=\" + req.getParameter(\"x\")\n"
        + "      + \" greeting=\" + getInitParameter(\"greeting\") + \" started=\" + getServletContext().getAttribute(\"started\") + \" cookies=\" + c);\n"
        + "  }\n}\n";

    /**
     * Reads the request body line by line and writes each line back upper-cased, so as the second
     * link of a chain it upper-cases the first servlet's output.
     */
    static final String UPPER = IMPORTS
        + "public class Upper extends HttpServlet {\n"
        + "  protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {\n"
        + "    BufferedReader r = req.getReader(); res.setContentType(\"text/plain\"); PrintWriter w = res.getWriter();\n"
        + "    for (String l; (l = r.readLine()) != null; ) w.println(l.toUpperCase());\n"
        + "  }\n}\n";

    /**
     * now counts the requests currently inside service and max keeps the highest count seen. Each
     * request sleeps one second so that concurrent requests overlap, then reports max as it stood
     * when that request finished.
     */
    static final String SLEEPY = IMPORTS
        + "public class Sleepy extends HttpServlet {\n"
        + "  static int now, max;\n"
        + "  protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {\n"
        + "    synchronized (Sleepy.class) { if (++now > max) max = now; }\n"
        + "    try { Thread.sleep(1000); } catch (InterruptedException e) { }\n"
        + "    int m; synchronized (Sleepy.class) { now--; m = max; }\n"
        + "    res.getWriter().print(\"max=\" + m);\n"
        + "  }\n}\n";

    /**
     * Compiled separately and placed only in WEB-INF/lib/fromjar.jar, so reaching it shows that
     * classes load from the application's jars.
     */
    static final String FROM_JAR = IMPORTS
        + "public class FromJar extends HttpServlet {\n"
        + "  protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {\n"
        + "    res.getWriter().print(\"from jar info=\" + req.getPathInfo());\n"
        + "  }\n}\n";

    /**
     * load-on-startup makes greeter's init run when the application starts. /greet maps to
     * greeter, and 404 responses use missing.html.
     */
    static final String WEB_XML = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<web-app>\n"
        + "  <servlet><servlet-name>greeter</servlet-name><servlet-class>Echo</servlet-class>\n"
        + "    <init-param><param-name>greeting</param-name><param-value>hi</param-value></init-param>\n"
        + "    <load-on-startup>1</load-on-startup></servlet>\n"
        + "  <servlet-mapping><servlet-name>greeter</servlet-name><url-pattern>/greet</url-pattern></servlet-mapping>\n"
        + "  <welcome-file-list><welcome-file>index.html</welcome-file></welcome-file-list>\n"
        + "  <error-page><error-code>404</error-code><location>/missing.html</location></error-page>\n"
        + "</web-app>\n";

    @BeforeClass
    public static void start() throws Exception {
        server = new SampleServer();
        server.write("default-app/WEB-INF/web.xml", WEB_XML);
        server.write("default-app/missing.html", "custom not found page\n");
        server.write("default-app/docs/a.txt", "hello text\n");
        server.write("vhost-app/WEB-INF/web.xml", "<web-app><welcome-file-list><welcome-file>index.html</welcome-file></welcome-file-list></web-app>");
        server.write("vhost-app/index.html", "virtual host root\n");
        server.compile("default-app/WEB-INF/classes", "Echo.java", ECHO, "Upper.java", UPPER, "Sleepy.java", SLEEPY);
        // jar-classes is outside WEB-INF/classes, so the class can reach the application only
        // through the jar written next.
        File jarClasses = server.compile("jar-classes", "FromJar.java", FROM_JAR);
        File lib = new File(server.dir, "default-app/WEB-INF/lib");
        lib.mkdirs();
        // The entry name FromJar.class puts the class in the default package, matching the path
        // /servlet/FromJar.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(lib, "fromjar.jar")))) {
            jar.putNextEntry(new JarEntry("FromJar.class"));
            jar.write(Files.readAllBytes(new File(jarClasses, "FromJar.class").toPath()));
        }
        // vhost.test is mapped to vhost-app, a WebappService rooted at the directory written
        // above. /chain runs Echo and then Upper, and text/x-upper responses pass through Upper.
        // The zeus service listens on loopback at zeusPort.
        server.start("web.keepalive.active=true",
            "webapp.mapping.//vhost.test/=vhost-app",
            "vhost-app.class=cydarex.jrun.servlet.WebappService",
            "vhost-app.rootdir=" + new File(server.dir, "vhost-app").getAbsolutePath(),
            "webapp.servlet-mapping./chain=Echo,Upper",
            "webapp.mime-servlet.text/x-upper=Upper",
            "jrun.services=license,control,web,zeus",
            "zeus.class=cydarex.jrun.zeus.ZeusService",
            "zeus.endpoint.main.bindaddress=127.0.0.1",
            "zeus.endpoint.main.port=" + zeusPort,
            "zeus.endpoint.main.timeout=30");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * Returns the trimmed value of the first header line whose name matches regardless of case, or
     * null if none matches. Only the head before the first blank line is searched, so the response
     * must contain one and body lines never match. For example, the line Content-Type: text/plain
     * with name content-type gives text/plain.
     */
    static String header(String response, String name) {
        for (String line : response.substring(0, response.indexOf("\r\n\r\n")).split("\r\n")) {
            // Comparing the name together with its colon stops a longer header name that shares
            // the prefix from matching.
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1))
                return line.substring(name.length() + 1).trim();
        }
        return null;
    }

    @Test
    public void staticFiles() throws Exception {
        // The root is served from the sample application's own welcome page, which this test does
        // not write.
        String r = server.get("/");
        assertStatus(200, r);
        assertTrue(r, body(r).contains("The server is running."));

        r = server.get("/docs/a.txt");
        assertStatus(200, r);
        assertEquals("text/plain", header(r, "Content-Type"));
        assertEquals("hello text\n", body(r));
        // Last-Modified is kept so it can be sent back unchanged as If-Modified-Since.
        String modified = header(r, "Last-Modified");
        assertTrue(r, modified != null && modified.endsWith("GMT"));

        String conditional = "GET /docs/a.txt HTTP/1.0\r\nConnection: close\r\nIf-Modified-Since: ";
        // The same date gives 304 with an empty body, while the older 1990 date gives the full
        // 200.
        assertStatus(304, r = server.http(conditional + modified + "\r\n\r\n"));
        assertEquals("", body(r));
        assertStatus(200, server.http(conditional + "Mon, 01 Jan 1990 00:00:00 GMT\r\n\r\n"));

        assertStatus(404, server.get("/second/nothing.html"));
        // Content under WEB-INF is refused with 403 even though web.xml exists there.
        assertStatus(403, server.get("/WEB-INF/web.xml"));
        // A directory path without its trailing slash is redirected to the form that has the
        // slash.
        r = server.get("/docs");
        assertStatus(302, r);
        assertTrue(r, header(r, "Location").endsWith("/docs/"));

        // HEAD returns the same headers as GET but no body.
        r = server.http("HEAD /docs/a.txt HTTP/1.0\r\n\r\n");
        assertStatus(200, r);
        assertEquals("text/plain", header(r, "Content-Type"));
        assertEquals("", body(r));
        // An unsupported method gives 501.
        assertStatus(501, server.http("DELETE /docs/a.txt HTTP/1.0\r\n\r\n"));
    }

    @Test
    public void applicationsAndVirtualHost() throws Exception {
        // /second is a separate application from the sample setup, reached by its path prefix,
        // with the same slash redirect as directories.
        String r = server.get("/second/");
        assertStatus(200, r);
        assertTrue(r, body(r).contains("The second application is running."));
        r = server.get("/second");
        assertStatus(302, r);
        assertTrue(r, header(r, "Location").endsWith("/second/"));

        // A Host header with a port selects vhost-app through the webapp.mapping key, which serves
        // its welcome file for the root.
        r = server.http("GET / HTTP/1.0\r\nHost: vhost.test:" + server.webPort + "\r\n\r\n");
        assertEquals("virtual host root\n", body(r));
        // the virtual host's root has no /docs; the error page of default-app is not used there
        assertStatus(404, server.http("GET /docs/a.txt HTTP/1.0\r\nHost: vhost.test\r\n\r\n"));
        // a web.xml error-page serves the default application's 404
        String custom = server.get("/nothing.html");
        // The status stays 404 while the body comes from missing.html.
        assertStatus(404, custom);
        assertEquals("custom not found page\n", body(custom));
    }

    @Test
    public void servletsByClassName() throws Exception {
        // Called by class name, Echo gets no greeting init parameter, because that parameter
        // belongs to the web.xml name greeter. The path after the class name becomes the path
        // info.
        String r = server.http("GET /servlet/Echo/extra?x=1 HTTP/1.0\r\nX-Test: sent\r\nCookie: a=1; b=2\r\n\r\n");
        assertStatus(200, r);
        assertTrue(r, body(r).startsWith("servlet=/servlet/Echo info=/extra x=1 greeting=null"));
        // Cookies come back as name=value; pairs in the order sent.
        assertTrue(r, body(r).contains("cookies=a=1;b=2;"));
        assertEquals("sent", header(r, "X-Echo"));
        assertEquals("back=yes", header(r, "Set-Cookie"));

        assertEquals("from jar info=/e", body(server.get("/servlet/FromJar/e")));

        // An unknown class name gives 500 together with this message.
        r = server.get("/servlet/NoSuchClass");
        assertStatus(500, r);
        assertTrue(r, r.contains("No servlet named NoSuchClass was found."));
        // a servlet's error message is shown as text
        r = server.get("/servlet/Echo?err=%3Cb%3E");
        assertStatus(400, r);
        // The 400 page puts the message after the heading, with < and > escaped.
        assertTrue(r, body(r).contains("</h1><body>\r\n&lt;b&gt;</body>"));

        // The form is 17 ASCII characters, so its length is also its byte count, and + decodes to
        // a space.
        String form = "x=posted+form&y=2";
        r = server.http("POST /servlet/Echo HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\n"
            + "Content-Length: " + form.length() + "\r\n\r\n" + form);
        assertTrue(r, body(r).contains(" x=posted form "));
    }

    @Test
    public void servletFromWebXml() throws Exception {
        // the load-on-startup servlet was created when the application started, before any request to it
        assertTrue(body(server.get("/servlet/Echo")).contains("started=hi"));
        String r = server.get("/greet/more?x=2");
        assertTrue(r, body(r).startsWith("servlet=/greet info=/more x=2 greeting=hi"));
    }

    @Test
    public void chains() throws Exception {
        // Echo's whole line passes through Upper, so even the null path info reads NULL.
        assertTrue(body(server.get("/chain?x=3")).startsWith("SERVLET=/CHAIN INFO=NULL X=3 "));
        // A response of type text/x-upper is sent through Upper because of webapp.mime-servlet.
        assertTrue(body(server.get("/servlet/Echo?type=text/x-upper")).startsWith("SERVLET=/SERVLET/ECHO "));
        // Any other type is left as Echo wrote it.
        assertTrue(body(server.get("/servlet/Echo?type=text/other")).startsWith("servlet=/servlet/Echo "));
    }

    @Test
    public void keepAlive() throws Exception {
        // HTTP/1.1 keeps the connection; an unread request body is skipped before the next request
        String unread = "GET /x HTTP/1.0\r\n\r\n";
        // unread is 19 characters, exactly the Content-Length, so a server that did not skip the
        // body would read it as a fourth request for /x.
        String post = "POST /docs/a.txt HTTP/1.1\r\nHost: h\r\nContent-Length: " + unread.length() + "\r\n\r\n" + unread;
        String r = server.http("GET /docs/a.txt HTTP/1.1\r\nHost: h\r\n\r\n" + post
            + "GET /servlet/Echo HTTP/1.1\r\nHost: h\r\nConnection: close\r\n\r\n");
        // Splitting on the status line gives one more piece than there are matches, so this means
        // three 200 responses.
        assertEquals(r, 3, r.split("HTTP/1.1 200 OK").length - 1);
        // header reads only the first response, which keeps the connection open.
        assertEquals("Keep-Alive", header(r, "Connection"));
        assertTrue(r, r.contains("servlet=/servlet/Echo "));

        // HTTP/1.0 without keep-alive: the connection closes after one response
        r = server.http("GET /docs/a.txt HTTP/1.0\r\n\r\nGET /docs/a.txt HTTP/1.0\r\n\r\n");
        // Only one response comes back, because the second pipelined request is never answered.
        assertEquals(r, 1, r.split("HTTP/1.0 200 OK").length - 1);
        assertEquals("close", header(r, "Connection"));
        // HTTP/1.0 that asks for keep-alive gets it
        r = server.http("GET /docs/a.txt HTTP/1.0\r\nConnection: keep-alive\r\n\r\nGET / HTTP/1.0\r\n\r\n");
        // Both requests are answered, the second on the same connection.
        assertEquals(r, 2, r.split("HTTP/1.0 200 OK").length - 1);
    }

    @Test
    public void zeusEndpoint() throws Exception {
        // The Zeus endpoint takes CGI-style NAME=value lines ended by a blank line. SCRIPT_NAME
        // carries the servlet and its path info, and the HTTP_ lines become request headers, as
        // the X-Echo value and the cookie list show.
        String head = "REQUEST_METHOD=GET\r\nSCRIPT_NAME=/servlet/Echo/z\r\nQUERY_STRING=x=5\r\n"
            + "SERVER_PROTOCOL=HTTP/1.0\r\nSERVER_NAME=127.0.0.1\r\nSERVER_PORT=80\r\nREMOTE_ADDR=127.0.0.1\r\n"
            + "HTTP_X_TEST=zeus\r\nHTTP_COOKIE=c=1\r\n\r\n";
        String r;
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", zeusPort)) {
            s.setSoTimeout(30000);
            s.getOutputStream().write(head.getBytes("ISO-8859-1"));
            // readAllBytes returns only when the server closes the connection, and the 30 second
            // socket timeout keeps a silent server from blocking the test.
            r = new String(s.getInputStream().readAllBytes(), "ISO-8859-1");
        }
        assertStatus(200, r);
        assertTrue(r, body(r).startsWith("servlet=/servlet/Echo info=/z x=5 "));
        assertTrue(r, body(r).contains("cookies=c=1;"));
        assertEquals("zeus", header(r, "X-Echo"));
    }

    @Test
    public void licenceLimitsConcurrentRequests() throws Exception {
        // Six threads let all six requests run together, twice the limit expected.
        ExecutorService pool = Executors.newFixedThreadPool(6);
        try {
            List<Future<String>> answers = new ArrayList<>();
            for (int i = 0; i < 6; i++)
                answers.add(pool.submit(() -> server.get("/servlet/Sleepy")));
            for (Future<String> answer : answers) {
                String r = answer.get();
                assertStatus(200, r);
                // no more than the free licence's three ran at once, and three did
                assertEquals(r, "max=3", body(r));
            }
        } finally {
            // shutdownNow also interrupts threads still waiting when an assertion fails early.
            pool.shutdownNow();
        }
    }
}
