/*
 * Runs the installer's tools and several small command-line mains from other packages against a
 * fresh temporary directory. Tools that end their JVM run in a child process through exit or
 * SampleServer.java, and the test checks their exit codes. The others run in this JVM through
 * SampleServer.output, which returns what they print, and the test then reads the files they wrote
 * in dir. OnlineRegistration is pointed by system properties at a local socket the test listens
 * on, so its HTTP request can be read.
 */
package cydarex.jrun.install;

import static cydarex.jrun.SampleServer.output;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Test;

import cydarex.jrun.SampleServer;
import cydarex.jrun.license.JRun30License;
import cydarex.jrun.resource.JarResource;
import cydarex.jrun.servlet.AcceptCharset;
import cydarex.jrun.servlet.AcceptLanguage;
import cydarex.jrun.servlet.DispatchTarget;

/** The installer's command-line steps and the small mains, run as a user runs them. */
public class InstallToolsTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own empty directory.
     */
    final File dir;

    public InstallToolsTest() throws IOException {
        dir = Files.createTempDirectory("install").toFile();
    }

    /** Runs a main in a child JVM (the tool ends its process) and returns its exit code. */
    int exit(String... args) throws Exception {
        // The child's output goes to child.log in dir.
        return SampleServer.run(new File(dir, "child.log"), args);
    }

    String read(String name) throws Exception {
        return SampleServer.read(new File(dir, name));
    }

    /**
     * Copies the sample server's local.properties into dir so the port tools edit the copy and
     * never the sample file.
     */
    File localProperties() throws Exception {
        File f = new File(dir, "local.properties");
        Files.copy(new File("sample/servers/default/local.properties").toPath(), f.toPath());
        return f;
    }

    @Test
    public void licenseChecker() throws Exception {
        String checker = LicenseChecker.class.getName();
        // Given only the install directory, the checker exits with 13.
        assertEquals(13, exit(checker, "-j", dir.getPath()));
        // An invalid serial and key give exit code 1.
        assertEquals(1, exit(checker, "-c", "NOT-A-SERIAL", "-o", "NOT-A-KEY"));
        // lib must exist beforehand, because with -i the serial number is written to
        // lib/serial_number.properties even though the check still exits with 1.
        new File(dir, "lib").mkdir();
        assertEquals(1, exit(checker, "-i", "-c", "NOT-A-SERIAL", "-j", dir.getPath()));
        assertTrue(read("lib/serial_number.properties").contains("serial.serial_number=NOT-A-SERIAL"));
    }

    @Test
    public void setJwsPort() throws Exception {
        File local = localProperties();
        // Prints success and writes the same word to install.log in dir, next to the edited file.
        assertEquals("success", output(() -> SetJwsPort.main(new String[] {local.getPath(), "8123"})));
        Properties p = new Properties();
        p.load(new java.io.FileInputStream(local));
        assertEquals("8123", p.getProperty("web.endpoint.main.port"));
        // web.class is set as well as the port.
        assertEquals("cydarex.jrun.http.WebService", p.getProperty("web.class"));
        // The file's leading comment survives the edit.
        assertTrue(read("local.properties").startsWith("# The sample server."));
        assertEquals("success", read("install.log"));
        // Calling it with no arguments prints usage.
        assertTrue(output(() -> SetJwsPort.main(new String[0])).startsWith("Usage:"));
    }

    @Test
    public void setControlPort() throws Exception {
        File local = localProperties();
        assertEquals("success", output(() -> SetControlPort.main(new String[] {local.getPath(), "53123"})));
        assertTrue(read("local.properties").contains("control.endpoint.main.port=53123"));
        // Without the port argument the tool prints the error and also writes it to install.log.
        String error = output(() -> SetControlPort.main(new String[] {local.getPath()}));
        assertTrue(error, error.startsWith("Error setting Control port number"));
        assertTrue(read("install.log").startsWith("Error setting Control port number"));
    }

    @Test
    public void getControlPort() throws Exception {
        // While a loopback port is held busy, the tool searching from port to port+20 must answer
        // a higher port. Only the lower bound is checked.
        try (ServerSocket busy = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            int port = busy.getLocalPort();
            String found = output(() -> GetControlPort.main(new String[] {"" + port, "" + (port + 20)}));
            assertTrue(found, Integer.parseInt(found.trim()) > port);
        }
        // Non-numeric bounds produce the error message.
        assertTrue(output(() -> GetControlPort.main(new String[] {"a", "b"})).contains("Error getting control port number"));
    }

    @Test
    public void propertyScript() throws Exception {
        File props = new File(dir, "a.properties");
        // Starting values: list=a,b,c, plus old and keep.
        Files.write(props.toPath(), "list=a,b,c\nold=1\nkeep=2\n".getBytes());
        File script = new File(dir, "script.txt");
        // After the file line, each line is a command with its arguments. Traced: append ,d turns
        // a,b,c into a,b,c,d and token_remove b leaves a,c,d. add joins its two words into new=x
        // y, replace sets keep to 3, comment writes # kept value above keep, and delete removes
        // old.
        Files.write(script.toPath(), ("# edits\nfile " + props.getPath() + "\nadd new x y\nreplace keep 3\n"
            + "delete old\nappend list ,d\ntoken_remove list b\ncomment keep kept value\n").getBytes());
        output(() -> PropertyScript.main(new String[] {script.getPath()}));
        String text = read("a.properties");
        assertTrue(text, text.contains("list=a,c,d"));
        assertTrue(text, text.contains("new=x y"));
        assertTrue(text, text.contains("# kept value\nkeep=3"));
        assertFalse(text, text.contains("old="));
        // A script whose first command is not file is refused with a message.
        Files.write(script.toPath(), "add k v\n".getBytes());
        assertTrue(output(() -> PropertyScript.main(new String[] {script.getPath()})).contains("\"file\" must be first command"));
    }

    @Test
    public void jvmAdvisor() throws Exception {
        File report = new File(dir, "jvm.txt");
        // Runs in this JVM and writes the report to the given path, naming the running Java
        // version.
        JvmAdvisor.main(new String[] {report.getPath()});
        String text = read("jvm.txt");
        assertTrue(text, text.contains("You are using the " + System.getProperty("java.version") + " JVM"));
        // Two arguments print usage.
        assertTrue(output(() -> JvmAdvisor.main(new String[] {"a", "b"})).startsWith("Usage:"));
    }

    @Test
    public void onlineRegistration() throws Exception {
        try (ServerSocket registrar = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            // The -D properties point the child at the registrar socket. The last four arguments
            // come back in the request as name, email, newsletter and updates.
            String[] cmd = {"-Dregistration.host=127.0.0.1", "-Dregistration.port=" + registrar.getLocalPort(),
                OnlineRegistration.class.getName(), "A User", "a@b.example", "yes", "no"};
            Process p = SampleServer.java(new File(dir, "child.log"), cmd);
            try (Socket s = registrar.accept(); InputStream in = s.getInputStream()) {
                byte[] b = new byte[200];
                // One read of up to 200 bytes holds the request line, in which the space in the
                // name becomes + and @ becomes %40.
                String request = new String(b, 0, in.read(b), StandardCharsets.ISO_8859_1);
                assertTrue(request, request.startsWith(
                    "GET /products/jrun/newsletter.jsp?name=A+User&email=a%40b.example&newsletter=yes&updates=no HTTP/1.0"));
            }
            // Once its request has been read, the child must end on its own with exit code 0
            // within 60 seconds.
            assertTrue(p.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, p.exitValue());
        }
        // A port from freePort with no listener, so the connection fails and the tool exits with
        // 1.
        int closed = SampleServer.freePort();
        assertEquals(1, exit("-Dregistration.host=127.0.0.1", "-Dregistration.port=" + closed,
            OnlineRegistration.class.getName(), "n", "e", "yes", "no"));
    }

    @Test
    public void jarResource() throws Exception {
        File jar = new File(dir, "t.jar");
        // One entry of five bytes, so the listing shows the size 5 followed by a colon, along with
        // the entry name.
        try (JarOutputStream out = new JarOutputStream(new java.io.FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("a/b.txt"));
            out.write("hello".getBytes());
        }
        String listing = output(() -> JarResource.main(new String[] {jar.getPath()}));
        assertTrue(listing, listing.contains("5:") && listing.contains("b.txt"));
    }

    @Test
    public void headerMains() throws Exception {
        String charsets = output(() -> AcceptCharset.main(new String[] {"utf-8;q=0.5, iso-8859-1"}));
        // iso-8859-1 has the default weight and so is listed before utf-8 at q=0.5.
        assertTrue(charsets, charsets.indexOf("iso-8859-1") < charsets.indexOf("utf-8"));
        String languages = output(() -> AcceptLanguage.main(new String[] {"fr-CA;q=0.3, de"}));
        // de, which has no q, ranks before fr at 0.3, and the CA part of fr-CA is reported as the
        // country.
        assertTrue(languages, languages.indexOf("language code: de") < languages.indexOf("language code: fr"));
        assertTrue(languages, languages.contains("country code: CA"));
        assertTrue(output(() -> AcceptCharset.main(new String[0])).startsWith("Usage:"));
        String target = output(() -> DispatchTarget.main(new String[] {"px:svc:Hello"}));
        // px:svc:Hello splits into proxy, service and name, which are printed in the reverse
        // order.
        assertEquals("name Hello\nservice svc\nproxy px\n", target);
        assertTrue(output(() -> DispatchTarget.main(new String[0])).startsWith("USAGE:"));
    }

    @Test
    public void installTime() throws Exception {
        // A day count of 3 prints output containing at least one =.
        String keys = output(() -> JRun30License.main(new String[] {"3"}));
        assertTrue(keys, keys.contains("="));
        try {
            // Runs in this JVM, where a non-numeric count must surface as NumberFormatException.
            // Reaching the next line fails the test.
            JRun30License.main(new String[] {"x"});
            throw new AssertionError("a day count that is not a number is refused");
        } catch (NumberFormatException expected) {
        }
    }
}
