/*
 * Tests the login features against one sample server that every test shares. Before the server
 * starts, AddUser writes three users into pass.properties, and permission lines for ann and cal
 * are appended to the same file. The BASIC tests send raw HTTP/1.0 requests with an optional
 * Authorization header. The FORM tests carry the session cookie between requests in a one-element
 * array. Two tests build their own objects instead of using the shared server: one starts a second
 * server with a custom user source, and the other checks that the password file setting is
 * required.
 */
package cydarex.jrun.security;

import static cydarex.jrun.SampleServer.assertStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cydarex.jrun.SampleServer;
import cydarex.jrun.install.AddUser;
import cydarex.jrun.util.OrderedProperties;
import cydarex.jrun.util.UnixCrypt;

/**
 * Login against the sample server: users added with AddUser, BASIC on default-app's /secure/,
 * FORM on /form/secure/.
 */
public class LoginTest {
    static SampleServer server;
    static File pass;
    /**
     * Output of the first AddUser call only; the later calls in start() are not captured.
     */
    static String addUserOut;

    @BeforeClass
    public static void start() throws Exception {
        server = new SampleServer();
        pass = new File(server.dir, "pass.properties");
        addUserOut = addUser(pass.getPath(), "joe", "secret");
        addUser(pass.getPath(), "ann", "secret");
        // The password contains a colon, so basicLogin's "cal:pa:ss" passes only if the
        // credentials are split at the first colon.
        addUser(pass.getPath(), "cal", "pa:ss");
        // ann has no role the constraints ask for; cal's list has spaces and the role "user"
        Files.write(pass.toPath(), ("permission.login.ann=guest\npermission.login.cal=guest, user\n")
                .getBytes(StandardCharsets.ISO_8859_1), StandardOpenOption.APPEND);
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * Returns whatever AddUser.main prints, which is "success" or a usage text.
     */
    static String addUser(String... args) throws Exception {
        return SampleServer.output(() -> AddUser.main(args));
    }

    @Test
    public void addUserWritesTheCryptedEntry() throws Exception {
        assertEquals("success", addUserOut);
        String text = SampleServer.read(pass);
        // crypt(3) of "secret" with the salt it begins with, picked at random and not from the name
        Matcher m = Pattern.compile("password.login.joe=(.{13})\n").matcher(text);
        assertTrue(text, m.find());
        // crypt reads only the first two salt characters, so passing the whole stored hash as the
        // salt recomputes the same value only if the password was "secret".
        assertEquals(m.group(1), UnixCrypt.crypt(m.group(1), "secret"));
        File again = new File(server.dir, "again.properties");
        Files.write(again.toPath(), new byte[0]);
        addUser(again.getPath(), "joe", "secret");
        // (?s) lets .* match across newlines; the group captures the two salt characters after
        // "password.login.joe=".
        String salt = SampleServer.read(again).replaceAll("(?s).*password.login.joe=(..).*", "$1");
        // Fails only if both independent salts are "jo", the start of the user name.
        assertFalse(m.group(1).startsWith("jo") && salt.equals("jo"));
        assertTrue(text, text.contains("permission.login.joe=*\n"));
        assertTrue(text, text.contains("# Users for the login"));
        // The password argument is missing, so AddUser must print its usage and must not write
        // bob.
        assertTrue(addUser(pass.getPath(), "bob").startsWith("Usage: java cydarex.jrun.install.AddUser"));
        assertFalse(SampleServer.read(pass).contains("bob"));
    }

    @Test
    public void unixCryptMatchesCrypt3() {
        assertEquals("abJnggxhB/yWI", UnixCrypt.crypt("ab", "password"));
        // only the first 8 characters count
        assertEquals("abJnggxhB/yWI", UnixCrypt.crypt("ab", "password1"));
        // Both "./" salt characters map to 0, so no pair in the E table is swapped.
        assertEquals("./Una9Fi.seRo", UnixCrypt.crypt("./", ""));
    }

    static String basic(String path, String userAndPassword) throws Exception {
        return basic(server, path, userAndPassword);
    }

    static String basic(SampleServer on, String path, String userAndPassword) throws Exception {
        // A null argument sends no header, which makes the server return the 401 challenge.
        String auth = userAndPassword == null ? "" : "Authorization: Basic "
                + Base64.getEncoder().encodeToString(userAndPassword.getBytes(StandardCharsets.ISO_8859_1)) + "\r\n";
        return on.http("GET " + path + " HTTP/1.0\r\nHost: 127.0.0.1\r\n" + auth + "\r\n");
    }

    @Test
    public void basicLogin() throws Exception {
        assertStatus(200, basic("/index.html", null));
        String challenge = basic("/secure/index.html", null);
        assertStatus(401, challenge);
        assertTrue(challenge, challenge.contains("WWW-Authenticate: Basic Realm=\"sample\""));
        // the error page's own markup is HTML, the path in it escaped once
        assertTrue(challenge, challenge.contains("<PRE>\n<B>/secure/index.html</B>") && !challenge.contains("&lt;"));
        String page = basic("/secure/index.html", "joe:secret");
        assertStatus(200, page);
        assertTrue(page, page.contains("You are logged in."));
        // Would fail if the credentials were split at the last colon.
        assertStatus(200, basic("/secure/", "cal:pa:ss"));
        assertStatus(401, basic("/secure/index.html", "joe:wrong"));
        assertStatus(401, basic("/secure/index.html", "nobody:secret"));
        // With no colon there is no user/password split, so the request is rejected like a wrong
        // password.
        assertStatus(401, basic("/secure/index.html", "joesecret"));
        // ann's password is right but she lacks the role, so the server answers 403 and not 401.
        assertStatus(403, basic("/secure/index.html", "ann:secret"));
    }

    /**
     * Stops at ';' or the end of the line, so only name=value is kept and attributes such as Path
     * are dropped.
     */
    static final Pattern COOKIE = Pattern.compile("Set-Cookie: (jrunsessionid=[^;\r\n]*)");

    /** Requests a path with the session cookie, keeping any new one. */
    static String request(String[] cookie, String method, String path, String body) throws Exception {
        // cookie[0] persists across calls, so one array stands for one client session.
        String req = method + " " + path + " HTTP/1.0\r\nHost: 127.0.0.1:" + server.webPort + "\r\n"
                + (cookie[0] == null ? "" : "Cookie: " + cookie[0] + "\r\n");
        if (body != null) {
            // body.length() counts characters; that equals the byte count only for ASCII bodies
            // like these.
            req += "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + body.length() + "\r\n";
        }
        String res = server.http(req + "\r\n" + (body == null ? "" : body));
        Matcher m = COOKIE.matcher(res);
        if (m.find()) {
            cookie[0] = m.group(1);
        }
        return res;
    }

    @Test
    public void formLogin() throws Exception {
        String[] cookie = {null};
        // The protected page answers 200 with the login form instead of a redirect; the requested
        // URL and its query must be remembered for the redirect after login.
        String login = request(cookie, "GET", "/form/secure/index.html?x=1", null);
        assertStatus(200, login);
        assertTrue(login, login.contains("action=\"j_security_check\""));
        String ok = request(cookie, "POST", "/form/secure/j_security_check", "j_username=joe&j_password=secret");
        assertStatus(302, ok);
        // The absolute Location uses the port from the Host header sent in request().
        assertTrue(ok, ok.contains("Location: http://127.0.0.1:" + server.webPort + "/form/secure/index.html?x=1\r\n"));
        String page = request(cookie, "GET", "/form/secure/index.html?x=1", null);
        assertStatus(200, page);
        assertTrue(page, page.contains("You are logged in."));

        // another client: a failed login shows the error page; ann then logs in but lacks the role
        String[] other = {null};
        assertTrue(request(other, "GET", "/form/secure/index.html?y=2", null).contains("j_security_check"));
        String failed = request(other, "POST", "/form/secure/j_security_check", "j_username=ann&j_password=wrong");
        assertStatus(200, failed);
        assertTrue(failed, failed.contains("Login failed"));
        // the login after the failed one still goes back to the page asked for, with its query
        String again = request(other, "POST", "/form/secure/j_security_check", "j_username=ann&j_password=secret");
        assertStatus(302, again);
        assertTrue(again, again.contains("/form/secure/index.html?y=2\r\n"));
        assertStatus(403, request(other, "GET", "/form/secure/index.html", null));
        // the login pages themselves need no login
        assertStatus(200, request(new String[1], "GET", "/form/error.html", null));
    }

    @Test
    public void customAuthenticationTakesItsUsersFromTheSettings() throws Exception {
        // A separate server with its own settings; the finally block stops it even when an
        // assertion fails.
        SampleServer custom = new SampleServer().start("authentication.users.class=" + CustomAuthentication.class.getName(),
            "authentication.users.user.ann=secret", "authentication.users.role.user=ann");
        try {
            assertStatus(200, basic(custom, "/secure/index.html", "ann:secret"));
            assertStatus(401, basic(custom, "/secure/index.html", "mickey:mouse"));
        } finally {
            custom.stop();
        }
    }

    @Test
    public void passwordFileMustBeNamed() throws Exception {
        try {
            // Empty settings lack the "file" key, so init must throw with a message that names it.
            new PropertyFileAuthentication().init(new OrderedProperties());
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("\"file\""));
        }
    }
}
