/*
 * Starts one sample server whose settings bind five JDBC data sources over a single in-memory
 * HSQLDB database, compiles a servlet that looks them up by JNDI, then calls that servlet over
 * HTTP and checks the plain-text lines it prints. The servlet picks its branch by query parameter.
 * "sessions" lists the database's open sessions through the plain source. "ds=name" queries that
 * source, takes a second connection and then uses the first handle after closing it. With no
 * parameter it reads the mail session and the URL. All tests share the static server, so pooled
 * connections and open sessions carry over from one test to the next.
 */
package cydarex.jrun.jndi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cydarex.jrun.SampleServer;

/**
 * A servlet in the sample server looks up java:comp/env: data sources (given here as key=value
 * over an in-memory database), the sample's mail session and URL.
 */
public class NamingBindingsTest {
    /**
     * Set once by start and used by every test and helper.
     */
    static SampleServer server;

    /**
     * Compiled into the default app as the servlet Jndi. The helper session reads VALUES
     * SESSION_ID(), which tells one physical connection from another. The "same" line compares the
     * two handles by identity. The last try shows whether a handle still works after close.
     */
    static final String SERVLET = """
        import java.io.*; import java.net.URL; import java.sql.*; import javax.naming.*;
        import javax.servlet.http.*; import javax.sql.DataSource;
        public class Jndi extends HttpServlet {
          public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            res.setContentType("text/plain");
            PrintWriter out = res.getWriter();
            try {
              Context ctx = new InitialContext();
              if (req.getParameter("sessions") != null) {
                Connection c = ((DataSource) ctx.lookup("java:comp/env/jdbc/plain")).getConnection();
                ResultSet rs = c.createStatement().executeQuery(
                    "SELECT SESSION_ID FROM INFORMATION_SCHEMA.SYSTEM_SESSIONS");
                while (rs.next()) out.println("open " + rs.getLong(1));
                c.close();
              } else if (req.getParameter("ds") != null) {
                DataSource ds = (DataSource) ctx.lookup("java:comp/env/jdbc/" + req.getParameter("ds"));
                Connection c = ds.getConnection();
                out.println("session " + session(c));
                ResultSet rs = c.createStatement().executeQuery(
                    "SELECT * FROM (VALUES (1, 'one'), (2, 'two')) AS t(n, s) ORDER BY n");
                while (rs.next()) out.println("row " + rs.getInt(1) + " " + rs.getString(2));
                c.close();
                Connection c2 = ds.getConnection();
                out.println("again " + session(c2) + " same " + (c == c2));
                c2.close();
                try { c.createStatement(); out.println("usable after close"); }
                catch (SQLException e) { out.println("closed: " + e.getMessage()); }
              } else {
                javax.mail.Session mail = (javax.mail.Session) ctx.lookup("java:comp/env/mail/smtp");
                out.println("mail.host " + mail.getProperty("mail.host"));
                URL url = (URL) ctx.lookup("java:comp/env/url/home");
                out.println("url " + url);
                InputStream in = url.openStream();
                out.println(new String(in.readAllBytes(), "ISO-8859-1"));
                in.close();
              }
            } catch (Exception e) {
              out.println("error " + e);
            }
          }
          static long session(Connection c) throws SQLException {
            ResultSet rs = c.createStatement().executeQuery("VALUES SESSION_ID()");
            rs.next();
            return rs.getLong(1);
          }
        }
        """;

    static final String DRIVER = "org.hsqldb.jdbc.JDBCDriver";

    /**
     * Builds the settings lines for the data source called name: its driver, URL, user SA with an
     * empty password, and then each extra entry prefixed with "jdbc.<name>.". For example,
     * source("pooled", DRIVER, db, "pooling=true") gives four lines plus
     * "jdbc.pooled.pooling=true".
     */
    static String[] source(String name, String driver, String url, String... more) {
        String[] s = {"jdbc." + name + ".driver=" + driver, "jdbc." + name + ".url=" + url,
            "jdbc." + name + ".param.user=SA", "jdbc." + name + ".param.password="};
        // copyOf fills the added slots with nulls, and the loop then replaces each of them.
        String[] all = java.util.Arrays.copyOf(s, s.length + more.length);
        for (int i = 0; i < more.length; i++) {
            all[s.length + i] = "jdbc." + name + "." + more[i];
        }
        return all;
    }

    @BeforeClass
    public static void start() throws Exception {
        server = new SampleServer();
        server.compile("default-app/WEB-INF/classes", "Jndi.java", SERVLET);
        java.util.List<String> settings = new java.util.ArrayList<>();
        // Every source names this same database, so the session listing made through the plain
        // source also sees connections held by the pooled and idle sources.
        String db = "jdbc:hsqldb:mem:naming";
        for (String[] s : new String[][] {
                source("plain", DRIVER, db),
                source("pooled", DRIVER, db, "pooling=true"),
                // idle for more than 0 minutes: expired at the monitor's next tick; cleaned each second
                source("idle", DRIVER, db, "pooling=true", "timeout=0", "interval=1"),
                source("nodriver", "no.such.Driver", db, "pooling=true"),
                source("badurl", DRIVER, "jdbc:nosuch:x")}) {
            settings.addAll(java.util.Arrays.asList(s));
        }
        server.start(settings.toArray(new String[0]));
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    static String get(String path) throws Exception {
        // Turns CRLF into LF so the assertions can match lines with a bare "\n".
        return server.get(path).replace("\r\n", "\n");
    }

    /**
     * Returns the first capture group of the first match, as a long, and fails with the whole text
     * as the message if nothing matches. For example, "session (\\d+)" on "session 7\nrow 1 one"
     * gives 7.
     */
    static long first(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(text, m.find());
        return Long.parseLong(m.group(1));
    }

    @Test
    public void queryWithoutPooling() throws Exception {
        String r = get("/servlet/Jndi?ds=plain");
        assertTrue(r, r.contains("row 1 one\nrow 2 two\n"));
        // every getConnection opens a new connection, which close() really closes
        assertNotEquals(first("session (\\d+)", r), first("again (\\d+)", r));
        assertTrue(r, r.contains("same false"));
        assertTrue(r, r.contains("closed: "));
        // The server log must not contain "Could not bind".
        assertFalse(r, server.log().contains("Could not bind"));
    }

    @Test
    public void pooledConnectionIsHandedOutAgain() throws Exception {
        String r = get("/servlet/Jndi?ds=pooled");
        assertTrue(r, r.contains("row 1 one\nrow 2 two\n"));
        // Equal session ids before and after close mean the pool handed back the same physical
        // connection, and "same true" means the same handle object.
        long session = first("session (\\d+)", r);
        assertEquals(session, first("again (\\d+)", r));
        assertTrue(r, r.contains("same true"));
        // a closed handle cannot use the connection lent out again
        assertTrue(r, r.contains("closed: The connection has been closed."));
        // the pool keeps it open, and a later request gets it again
        assertTrue(get("/servlet/Jndi?sessions=1").contains("open " + session + "\n"));
        assertEquals(session, first("session (\\d+)", get("/servlet/Jndi?ds=pooled")));
    }

    @Test
    public void idleConnectionIsClosedAfterTimeout() throws Exception {
        // The "again" session is the one the idle pool holds once the servlet closes its handle.
        long idle = first("again (\\d+)", get("/servlet/Jndi?ds=idle"));
        // With a timeout of zero minutes and a one-second interval, 2.5 seconds spans more than
        // two monitor ticks.
        Thread.sleep(2500);
        // expired: not handed out again, and the monitor closes it
        long next = first("session (\\d+)", get("/servlet/Jndi?ds=idle"));
        assertNotEquals(idle, next);
        String sessions = "";
        // Polls every 100 ms for at most 50 tries, until a listing has been read and no longer
        // shows the idle session. The empty starting string forces at least one read.
        for (int i = 0; i < 50 && (sessions.isEmpty() || sessions.contains("open " + idle + "\n")); i++) {
            Thread.sleep(100);
            sessions = get("/servlet/Jndi?sessions=1");
        }
        assertFalse(sessions, sessions.contains("open " + idle + "\n"));
    }

    @Test
    public void errorsAreReported() throws Exception {
        // The pooled source whose driver class cannot load gives its own message, the unknown URL
        // scheme gives DriverManager's message, and a name with no binding gives
        // NameNotFoundException.
        assertTrue(get("/servlet/Jndi?ds=nodriver").contains(
            "error java.sql.SQLException: No JDBC driver is loaded for this data source."));
        assertTrue(get("/servlet/Jndi?ds=badurl").contains(
            "error java.sql.SQLException: No suitable driver found for jdbc:nosuch:x"));
        assertTrue(get("/servlet/Jndi?ds=missing").contains(
            "error javax.naming.NameNotFoundException"));
    }

    @Test
    public void mailSessionAndUrl() throws Exception {
        String r = get("/servlet/Jndi");
        // The mail host and the URL's port come from the sample server's settings, and reading the
        // URL returns the text of its index page.
        assertTrue(r, r.contains("mail.host 127.0.0.1\n"));
        assertTrue(r, r.contains("url http://127.0.0.1:" + server.webPort + "/index.html\n"));
        assertTrue(r, r.contains("The server is running."));
    }
}
