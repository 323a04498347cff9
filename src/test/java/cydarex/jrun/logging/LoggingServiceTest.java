/*
 * Starts one sample server for all tests, with logging settings for a file listener that rotates
 * at 4k and keeps two old files, a screen listener, a dispatch listener that sends error and info
 * events to two separate files, a group whose listener takes second-app's lines, and a listener
 * whose class cannot load. A mail listener is added only when port 25 can be bound on a loopback
 * address. Each test logs through the Events servlet, then reads files under logs or the mails
 * kept by serveMail. The tests share the server and its files, so they look for lines rather than
 * whole contents.
 */
package cydarex.jrun.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cydarex.jrun.SampleServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sample server's logging service (file and screen listeners), with a mail listener pointed
 * at an SMTP listener this test holds on a loopback address, a dispatch listener and a group.
 */
public class LoggingServiceTest {
    /**
     * Logs the m parameter; with level=error it also passes an Exception whose message is "cause",
     * which the error checks expect as "[java.lang.Exception: cause]". The reply "logged" lets
     * event() confirm that the servlet ran.
     */
    static final String EVENTS = "import javax.servlet.http.*;\n"
        + "public class Events extends HttpServlet {\n"
        + "  public void doGet(HttpServletRequest req, HttpServletResponse res) throws java.io.IOException {\n"
        + "    String m = req.getParameter(\"m\");\n"
        + "    if (\"error\".equals(req.getParameter(\"level\"))) log(m, new Exception(\"cause\")); else log(m);\n"
        + "    res.getWriter().println(\"logged\");\n"
        + "  }\n"
        + "}\n";
    /**
     * A four-digit year, then month and day, hours, minutes and seconds, and one space: the prefix
     * expected before the level on each logged line.
     */
    static final String DATE = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d ";

    static SampleServer server;
    static File logs;
    static ServerSocket smtp;
    /**
     * Synchronized because the serveMail thread adds to it while a test thread reads it.
     */
    static final List<String> mails = Collections.synchronizedList(new ArrayList<String>());

    @BeforeClass
    public static void start() throws Exception {
        server = new SampleServer();
        server.compile("default-app/WEB-INF/classes", "Events.java", EVENTS);
        logs = new File(server.dir, "logs");
        // "broken" names a class that does not exist, so the test can check that it is reported
        // and skipped.
        String listeners = "logfile,screen,dispatch,broken";
        List<String> settings = new ArrayList<>(Arrays.asList(
            "logging.logfile.rotationsize=4k", "logging.logfile.rotationfiles=2",
            "logging.broken.class=no.such.Writer",
            "logging.dispatch.class=cydarex.jrun.logging.DispatchLogger",
            "logging.dispatch.events=cydarex.jrun.logging.ErrorLogEvent,cydarex.jrun.logging.InfoLogEvent",
            "logging.dispatch.destinations=errors,infos",
            "logging.dispatch.errors.class=cydarex.jrun.logging.FileLogWriter",
            "logging.dispatch.errors.filename={jrun.server.rootdir}/logs/errors.log",
            "logging.dispatch.infos.class=cydarex.jrun.logging.FileLogWriter",
            "logging.dispatch.infos.filename={jrun.server.rootdir}/logs/infos.log",
            "logging.groups=apps", "logging.groups.apps.listeners=applog",
            "logging.groups.apps.second-app=info,warning,error",
            "logging.applog.class=cydarex.jrun.logging.FileLogWriter",
            "logging.applog.filename={jrun.server.rootdir}/logs/apps.log"));
        // The mail client always uses port 25; a random 127.0.0.x keeps it apart from anything
        // else there. Binding it needs the right to open low ports, else the mail test is skipped.
        String host = "127.0.0." + (2 + new Random().nextInt(250));
        try {
            // Binding fails with an IOException without the right to open low ports; smtp then
            // stays null and the mail test is skipped.
            smtp = new ServerSocket(25, 5, InetAddress.getByName(host));
            Thread t = new Thread(LoggingServiceTest::serveMail);
            // A daemon thread, so the accept loop cannot keep the JVM running.
            t.setDaemon(true);
            t.start();
            listeners += ",smtp";
            settings.addAll(Arrays.asList("logging.smtp.class=cydarex.jrun.logging.SmtpLogWriter",
                "logging.smtp.host=" + host, "logging.smtp.from=server@localhost",
                "logging.smtp.to=admin@localhost", "logging.smtp.loglevel=error"));
        } catch (IOException noLowPorts) {
            smtp = null;
        }
        // Set last, because the list depends on whether the mail listener could be added.
        settings.add("logging.listeners=" + listeners);
        server.start(settings.toArray(new String[0]));
    }

    @AfterClass
    public static void stop() throws Exception {
        if (smtp != null) {
            // Closing the socket makes accept() in serveMail throw, which ends that thread.
            smtp.close();
        }
        server.stop();
    }

    /** A minimal SMTP listener: every message between DATA and "." is kept in mails. */
    static void serveMail() {
        while (true) {
            // Takes one connection at a time; the socket closes once the client ends the session
            // and readLine returns null.
            try (Socket s = smtp.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.ISO_8859_1);
                out.write("220 ready\r\n");
                out.flush();
                StringBuilder mail = null;
                // The flush in the loop's update step sends each reply before the next line is
                // read.
                for (String line; (line = in.readLine()) != null; out.flush()) {
                    // While mail is non-null, the listener is inside DATA: each line is kept with
                    // a newline until a lone "." stores the message and answers 250.
                    if (mail != null && !line.equals(".")) {
                        mail.append(line).append('\n');
                    } else if (mail != null) {
                        mails.add(mail.toString());
                        mail = null;
                        out.write("250 ok\r\n");
                    } else if (line.equalsIgnoreCase("data")) {
                        mail = new StringBuilder();
                        out.write("354 go on\r\n");
                    } else if (line.equalsIgnoreCase("quit")) {
                        out.write("221 bye\r\n");
                    } else {
                        // Every other command, such as HELO, MAIL FROM or RCPT TO, is accepted
                        // with 250.
                        out.write("250 ok\r\n");
                    }
                }
            } catch (IOException closed) {
                // Any IOException, from the socket being closed or from a session, ends the
                // listener.
                return;
            }
        }
    }

    static String read(String name) throws IOException {
        return SampleServer.read(new File(logs, name));
    }

    static void event(String level, String message) throws IOException {
        // The message goes into the query string as is; callers pass only letters, digits, dashes
        // and x.
        String r = server.get("/servlet/Events?level=" + level + "&m=" + message);
        assertTrue(r, r.contains("logged"));
    }

    static List<Integer> numbers(String text) {
        List<Integer> found = new ArrayList<>();
        // Returns the numbers in the order they appear; for example "rotate12-xxx" gives 12.
        for (Matcher m = Pattern.compile("rotate(\\d+)-").matcher(text); m.find(); ) {
            found.add(Integer.valueOf(m.group(1)));
        }
        return found;
    }

    @Test
    public void startupAndRequestLinesLandInTheFileInItsFormatAndItRotates() throws Exception {
        event("info", "hello-request");
        String log = read("server.log");
        // A startup line from the server, which must match DATE, the level and the web port.
        assertTrue(log, Pattern.compile("^" + DATE + "info web is listening on 127\\.0\\.0\\.1:" + server.webPort + "$",
            Pattern.MULTILINE).matcher(log).find());
        assertTrue(log, Pattern.compile("^" + DATE + "info Events: hello-request$", Pattern.MULTILINE).matcher(log).find());
        // the screen listener writes the same lines to the console
        assertTrue(server.log().contains("info Events: hello-request"));

        // about 17k of lines: the file is renamed to _1 before it passes 4k, _1 to _2, and the
        // oldest beyond rotationfiles=2 are dropped
        String pad = new String(new char[150]).replace('\0', 'x');
        // Each line holds 150 x's plus the prefix. Requiring more than 10 lines in each old file,
        // with each file's last number plus one equal to the next file's first, shows that no line
        // is lost across a rotation.
        for (int i = 0; i < 80; i++) {
            event("info", "rotate" + i + "-" + pad);
        }
        List<Integer> current = numbers(read("server.log"));
        List<Integer> first = numbers(read("server_1.log"));
        List<Integer> second = numbers(read("server_2.log"));
        assertFalse(new File(logs, "server_3.log").exists());
        assertEquals(Integer.valueOf(79), current.get(current.size() - 1));
        assertTrue(first.size() > 10 && second.size() > 10);
        assertEquals(first.get(first.size() - 1) + 1, (int) current.get(0));
        assertEquals(second.get(second.size() - 1) + 1, (int) first.get(0));
        for (String name : new String[] {"server.log", "server_1.log", "server_2.log"}) {
            // A file may exceed 4096 bytes by at most 100.
            assertTrue(name, new File(logs, name).length() <= 4096 + 100);
        }
    }

    @Test
    public void errorEventArrivesAsMail() throws Exception {
        Assume.assumeTrue("cannot listen on port 25", smtp != null);
        // Sent first, to show that loglevel=error keeps info events out of the mail.
        event("info", "not-mailed");
        event("error", "disk-full");
        // Polls up to 100 times at 100 ms, about ten seconds, for the listener thread to store a
        // mail.
        for (int i = 0; i < 100 && mails.isEmpty(); i++) {
            Thread.sleep(100);
        }
        // Joined because other tests also log errors, so more than one mail may have arrived.
        String mail = String.join("", mails);
        // From and To come from the smtp settings; the subject is the event's text.
        assertTrue(mail, mail.contains("From: server@localhost\nTo: admin@localhost\nSubject: Events: disk-full\n"));
        assertTrue(mail, Pattern.compile("^" + DATE + "error Events: disk-full \\[java.lang.Exception: cause\\]$",
            Pattern.MULTILINE).matcher(mail).find());
        assertFalse(mail, mail.contains("not-mailed"));
    }

    @Test
    public void eventsDispatchByTypeAndGroupsTakeTheirLoggers() throws Exception {
        event("info", "to-infos");
        event("error", "to-errors");
        // Each dispatch file gets only its own event type; the error line carries the exception in
        // brackets.
        assertTrue(read("infos.log").contains("info Events: to-infos"));
        assertFalse(read("infos.log").contains("to-errors"));
        assertTrue(read("errors.log").contains("error Events: to-errors [java.lang.Exception: cause]"));
        assertFalse(read("errors.log").contains("to-infos"));

        // the second application logs under its own name, which the group "apps" takes
        SampleServer.assertStatus(200, server.get("/second/"));
        // The group takes second-app's line, so it appears in apps.log and not in server.log.
        assertTrue(read("apps.log"), read("apps.log").contains("info second-app is ready."));
        assertFalse(read("server.log").contains("second-app is ready."));

        // a listener whose class does not load is reported and left out
        assertTrue(server.log().contains("Could not load logging class no.such.Writer"));
    }
}
