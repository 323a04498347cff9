/*
 * Starts one sample server with five applications: default-app as shipped, plus nocookie, swap,
 * pfile and pdb, which the settings add and map to /<name>. Each application gets its own compiled
 * Count servlet, and default-app also gets a visits.jsp page. An HSQLDB table is created before
 * start for pdb's JDBC storage, and the settings are kept so that the restart test can bring the
 * server back with the same configuration. Requests go out as raw HTTP/1.0 through get(), with an
 * optional session cookie. field() reads name=value pairs from replies, and waitFor() polls for
 * what the swapper and the expiry checks do in the background.
 */
package cydarex.jrun.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cydarex.jrun.SampleServer;

/**
 * HTTP sessions on the sample server: the default application as shipped, plus applications
 * added by settings with cookies off, with swapping, and with file and JDBC persistence.
 */
public class SessionTest {
    /**
     * Shared by all tests and started once; persistedSessionsSurviveARestart stops it and starts
     * it again with the same settings.
     */
    static SampleServer server;
    /**
     * The full settings array, saved so that a restart configures the same five applications.
     */
    static String[] settings;
    /**
     * The directory where the swap application stores swapped-out sessions, one file per session
     * id.
     */
    static File swapStore;
    /**
     * The directory where the pfile application persists its sessions across a restart.
     */
    static File fileStore;

    /** Counts visits in an attribute of an application class that logs its binding events. */
    static final String COUNT =
        "import javax.servlet.http.*;\n"
        + "public class Count extends HttpServlet {\n"
        + "  static StringBuffer events = new StringBuffer();\n"
        + "  public static class Tally implements HttpSessionBindingListener, java.io.Serializable {\n"
        + "    int n;\n"
        + "    public void valueBound(HttpSessionBindingEvent e) { events.append(\"bound:\" + e.getSession().getId() + \" \"); }\n"
        + "    public void valueUnbound(HttpSessionBindingEvent e) { events.append(\"unbound:\" + e.getSession().getId() + \" \"); }\n"
        + "  }\n"
        + "  public void service(HttpServletRequest req, HttpServletResponse res) throws java.io.IOException {\n"
        + "    if (req.getParameter(\"events\") != null) { res.getWriter().println(\"events=\" + events); return; }\n"
        + "    HttpSession s = req.getSession(true);\n"
        + "    if (req.getParameter(\"timeout\") != null) s.setMaxInactiveInterval(Integer.parseInt(req.getParameter(\"timeout\")));\n"
        + "    if (req.getParameter(\"unserializable\") != null) s.putValue(\"x\", new Object());\n"
        + "    Tally t = (Tally) s.getValue(\"count\");\n"
        + "    if (t == null) { t = new Tally(); s.putValue(\"count\", t); }\n"
        + "    t.n++;\n"
        + "    res.getWriter().println(\"count=\" + t.n + \" url=\" + res.encodeURL(req.getRequestURI()) + \" id=\" + s.getId());\n"
        + "  }\n"
        + "}\n";

    @BeforeClass
    public static void start() throws Exception {
        server = new SampleServer();
        List<String> extra = new ArrayList<>();
        // Every application, default-app included, gets Count in its own WEB-INF/classes. Only the
        // four added applications need a web.xml and the settings that map /<name> to a
        // WebappService rooted in their directory.
        for (String app : new String[] {"default-app", "nocookie", "swap", "pfile", "pdb"}) {
            if (!app.equals("default-app")) {
                server.write(app + "/WEB-INF/web.xml", "<web-app><display-name>" + app + "</display-name></web-app>");
                extra.addAll(Arrays.asList("webapp.mapping./" + app + "=" + app,
                    app + ".class=cydarex.jrun.servlet.WebappService",
                    app + ".rootdir=" + new File(server.dir, app).getPath()));
            }
            server.compile(app + "/WEB-INF/classes", "Count.java", COUNT);
        }
        // The page uses the JSP's implicit session and counts visits in the attribute n, so it
        // shares the session with the servlets of the same application.
        server.write("default-app/visits.jsp", "<% Integer n = (Integer) session.getValue(\"n\");"
            + " n = new Integer(n == null ? 1 : n.intValue() + 1); session.putValue(\"n\", n); %>"
            + "visits=<%= n %> id=<%= session.getId() %>");
        swapStore = new File(server.root, "swapped");
        fileStore = new File(server.root, "persisted");
        // The file URL lets the server open the same database after this connection closes, and
        // shutdown=true makes HSQLDB shut the database down when its last connection closes.
        String db = "jdbc:hsqldb:file:" + new File(server.root, "db/sessions").getPath() + ";shutdown=true";
        try (Connection c = DriverManager.getConnection(db)) {
            // The table and column names match the pdb JDBCSessionTable, IDColumn and DataColumn
            // settings below.
            c.createStatement().execute("create table sessions (id varchar(256) primary key, data longvarbinary)");
        }
        // maxresident=1 keeps only one swap session in memory, and swapinterval=1 makes the
        // swapper check every second. pfile and pdb turn persistence on, backed by file storage
        // and by JDBC storage respectively.
        extra.addAll(Arrays.asList(
            "nocookie.session.cookie.active=false",
            "swap.session.swapping=true", "swap.session.maxresident=1", "swap.session.swapinterval=1",
            "swap.session.persistence.service=store",
            "swap.session.persistence.store.class=cydarex.jrun.session.FileSessionStorage",
            "swap.session.persistence.store.path=" + swapStore.getPath(),
            "pfile.session.persistence=true", "pfile.session.persistence.service=store",
            "pfile.session.persistence.store.class=cydarex.jrun.session.FileSessionStorage",
            "pfile.session.persistence.store.path=" + fileStore.getPath(),
            "pdb.session.persistence=true", "pdb.session.persistence.service=db",
            "pdb.session.persistence.db.class=cydarex.jrun.session.JDBCSessionStorage",
            "pdb.session.persistence.db.JDBCDriver=org.hsqldb.jdbc.JDBCDriver",
            "pdb.session.persistence.db.JDBCConnectionURL=" + db,
            "pdb.session.persistence.db.JDBCSessionTable=sessions",
            "pdb.session.persistence.db.JDBCSessionIDColumn=id",
            "pdb.session.persistence.db.JDBCSessionDataColumn=data"));
        settings = extra.toArray(new String[0]);
        server.start(settings);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** GET with the session cookie when id is not null. */
    static String get(String path, String id) throws Exception {
        // HTTP/1.0 with a Host header; the jrunsessionid cookie is sent only when id is not null,
        // so a null id always begins a new session.
        return server.http("GET " + path + " HTTP/1.0\r\nHost: 127.0.0.1\r\n"
            + (id == null ? "" : "Cookie: jrunsessionid=" + id + "\r\n") + "\r\n");
    }

    static String field(String response, String name) {
        // \b anchors the name at a word start, and the value runs up to the next whitespace. For
        // "count=2 url=/servlet/Count id=abc", asking for count gives "2". For a Set-Cookie header
        // the value still carries ";" and the attributes after it.
        Matcher m = Pattern.compile("\\b" + name + "=(\\S*)").matcher(response);
        assertTrue(response, m.find());
        return m.group(1);
    }

    static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Tries for up to about ten seconds, then asks once more and returns that last answer, so
        // a condition that turns true late still passes.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        return condition.call();
    }

    static String storedFile(String id) {
        // The file name that a stored session takes in either store directory.
        return "jrun-session-" + id + ".ser";
    }

    @Test
    public void cookieKeepsTheCount() throws Exception {
        String first = get("/servlet/Count", null);
        String id = field(first, "Set-Cookie: jrunsessionid");
        // Keeps only the cookie value, up to the first ';' where the cookie attributes begin.
        id = id.substring(0, id.indexOf(';'));
        assertEquals("1", field(first, "count"));
        // a new session also gets its id in encoded URLs, since the cookie may not come back
        assertEquals("/servlet/Count?jrunsessionid=" + id, field(first, "url"));
        String second = get("/servlet/Count", id);
        assertEquals("2", field(second, "count"));
        // Once the cookie comes back, no new cookie is sent and URLs stay unencoded.
        assertFalse(second, second.contains("Set-Cookie"));
        assertEquals("/servlet/Count", field(second, "url"));
        // a quoted cookie value names the same session
        assertEquals("3", field(get("/servlet/Count", "\"" + id + "\""), "count"));
        // No cookie, or an id the server does not know, starts a new session whose count is 1.
        assertEquals("1", field(get("/servlet/Count", null), "count"));
        assertEquals("1", field(get("/servlet/Count", "unknown"), "count"));
    }

    @Test
    public void jspPageHasTheSession() throws Exception {
        String first = get("/visits.jsp", null);
        assertTrue(first, first.contains("Set-Cookie: jrunsessionid="));
        assertEquals("1", field(first, "visits"));
        // The id comes from the page body, because this page prints the session id itself.
        String id = field(first, "id");
        assertEquals("2", field(get("/visits.jsp", id), "visits"));
        // the page and the servlets of the application share the session
        assertEquals(id, field(get("/servlet/Count", id), "id"));
    }

    @Test
    public void urlRewritingWithCookiesOff() throws Exception {
        String first = get("/nocookie/servlet/Count", null);
        // With cookies off, the id travels only in the URL that encodeURL returned.
        assertFalse(first, first.contains("Set-Cookie"));
        String url = field(first, "url");
        assertEquals("/nocookie/servlet/Count?jrunsessionid=" + field(first, "id"), url);
        // The rewritten URL alone, sent with no cookie, reaches the same session.
        assertEquals("2", field(get(url, null), "count"));
    }

    @Test
    public void idleSessionExpiresAndListenerHearsIt() throws Exception {
        // Both sessions get a two-second interval.
        String busy = field(get("/servlet/Count?timeout=2", null), "id");
        String idle = field(get("/servlet/Count?timeout=2", null), "id");
        // a session used more often than its interval stays
        for (int i = 2; i <= 4; i++) {
            // A request every second keeps busy inside its two-second interval, while idle sits
            // unused for about three seconds and expires.
            Thread.sleep(1000);
            assertEquals("" + i, field(get("/servlet/Count", busy), "count"));
        }
        String events = get("/servlet/Count?events", null);
        // idle's Tally was bound when it was stored and unbound when the session expired.
        assertTrue(events, events.contains("bound:" + idle) && events.contains("unbound:" + idle));
        assertFalse(events, events.contains("unbound:" + busy));
        // idle's id no longer names a live session, so the request starts over at 1.
        assertEquals("1", field(get("/servlet/Count", idle), "count"));
    }

    @Test
    public void swappedSessionsComeBack() throws Exception {
        // kept holds a plain Object, which is not Serializable, so this session can never be
        // written to storage.
        String kept = field(get("/swap/servlet/Count?unserializable", null), "id");
        String expiring = field(get("/swap/servlet/Count?timeout=4", null), "id");
        String swapped = field(get("/swap/servlet/Count", null), "id");
        // last is the newest session, the one that maxresident=1 leaves in memory.
        String last = field(get("/swap/servlet/Count", null), "id");
        // maxresident=1: the older sessions go to storage, all but the one that cannot be serialized
        assertTrue(waitFor(() -> new File(swapStore, storedFile(swapped)).exists()));
        assertTrue(new File(swapStore, storedFile(expiring)).exists());
        assertFalse(new File(swapStore, storedFile(kept)).exists());
        // A swapped session is read back on its next request with its count intact.
        assertEquals("2", field(get("/swap/servlet/Count", swapped), "count"));
        assertEquals("2", field(get("/swap/servlet/Count", kept), "count"));
        assertEquals("2", field(get("/swap/servlet/Count", last), "count"));
        // a swapped session past its interval is read back to be invalidated
        assertTrue(waitFor(() -> !new File(swapStore, storedFile(expiring)).exists()));
        assertTrue(waitFor(() -> get("/swap/servlet/Count?events", null).contains("unbound:" + expiring)));
        assertEquals("1", field(get("/swap/servlet/Count", expiring), "count"));
    }

    @Test
    public void persistedSessionsSurviveARestart() throws Exception {
        // Counts of 2 in both persistent applications, and a plain session in default-app, which
        // has no persistence.
        String inFile = field(get("/pfile/servlet/Count", null), "id");
        String inDb = field(get("/pdb/servlet/Count", null), "id");
        assertEquals("2", field(get("/pfile/servlet/Count", inFile), "count"));
        assertEquals("2", field(get("/pdb/servlet/Count", inDb), "count"));
        String plain = field(get("/servlet/Count", null), "id");
        server.stop();
        // The store file is checked while the server is stopped, before the restart reads it back.
        boolean stored = new File(fileStore, storedFile(inFile)).exists();
        server.start(settings);
        assertTrue(stored);
        assertEquals("3", field(get("/pfile/servlet/Count", inFile), "count"));
        assertEquals("3", field(get("/pdb/servlet/Count", inDb), "count"));
        // without persistence a restart ends the session, and the new one gets an id of its own
        String fresh = get("/servlet/Count", plain);
        assertEquals("1", field(fresh, "count"));
        assertFalse(fresh, plain.equals(field(fresh, "id")));
        // the restored session is in memory again; its stored copy and the list are gone
        assertFalse(new File(fileStore, storedFile(inFile)).exists());
        // After the restore, the list entry stored under SESSION_PERSIST_LIST_ID is gone from the
        // store as well.
        assertFalse(new File(fileStore, storedFile(JRunSessionService.SESSION_PERSIST_LIST_ID)).exists());
    }
}
