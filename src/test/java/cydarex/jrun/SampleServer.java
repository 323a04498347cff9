package cydarex.jrun;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import unnamed.JRun;

/**
 * A copy of the shipped sample server in a temporary root, started in a child JVM the way a user
 * starts it (unnamed.JRun -start dir key=value...), with free loopback ports.
 */
public class SampleServer {
    public final File root;
    public final File dir;
    /**
     * Port 0 lets the operating system choose an unused port. The socket is closed at once so the
     * child JVM can bind it.
     */
    public final int webPort = freePort();
    public final int controlPort = freePort();
    public final int jcpPort = freePort();
    public final File log;
    private Process process;

    public SampleServer() throws IOException {
        root = Files.createTempDirectory("sample").toFile();
        // "sample" is resolved against the working directory of the test run.
        copy(Paths.get("sample"), root.toPath());
        dir = new File(root, "servers/default");
        log = new File(root, "server.log");
    }

    public static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk yields a directory before its contents, so directories exist before files
            // are copied into them.
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Writes a file under the server directory. */
    public File write(String path, String text) throws IOException {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        // ISO-8859-1 writes each char as one byte.
        Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        return f;
    }

    /**
     * Compiles Java sources (file name, then text, in pairs) with -g into a directory under the
     * server directory, e.g. "default-app/WEB-INF/classes".
     */
    public File compile(String into, String... namesAndTexts) throws IOException {
        return compile(into, List.of(), namesAndTexts);
    }

    /** As compile, with more javac options, e.g. --release 8. */
    public File compile(String into, List<String> options, String... namesAndTexts) throws IOException {
        File out = new File(dir, into);
        out.mkdirs();
        File src = Files.createTempDirectory("src").toFile();
        // The test class path lets the sources use the server's classes. -g keeps debug
        // information.
        List<String> args = new ArrayList<>(Arrays.asList("-g", "-nowarn", "-d", out.getPath(),
                "-cp", System.getProperty("java.class.path")));
        args.addAll(options);
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            File f = new File(src, namesAndTexts[i]);
            f.getParentFile().mkdirs();
            // A name may hold directories, such as "a/B.java", which are made first.
            Files.write(f.toPath(), namesAndTexts[i + 1].getBytes(StandardCharsets.ISO_8859_1));
            args.add(f.getPath());
        }
        // Null streams send compiler messages to System.out and System.err. A non-zero result
        // means errors.
        if (javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IllegalStateException("compile failed");
        }
        return out;
    }

    /** The port settings, then the given key=value settings. */
    public String[] settings(String... extra) {
        List<String> args = new ArrayList<>();
        // The port settings come first, so extra settings follow them on the command line.
        args.add("web.endpoint.main.port=" + webPort);
        args.add("control.endpoint.main.port=" + controlPort);
        args.add("jcp.endpoint.main.port=" + jcpPort);
        args.addAll(Arrays.asList(extra));
        return args.toArray(new String[0]);
    }

    /** A child JVM on the test class path, running [-Dkey=value...] main args..., its output going to the log. */
    public static Process java(File log, String... args) throws IOException {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-exports", "java.base/sun.net.smtp=ALL-UNNAMED",
                "--add-exports", "java.base/sun.net.www.protocol.file=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path")));
        cmd.addAll(Arrays.asList(args));
        // Output is appended, so the log keeps the text of earlier starts in the same root.
        return new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
    }

    /** Runs a child JVM as java() does to its end; returns its exit code. */
    public static int run(File log, String... args) throws Exception {
        Process p = java(log, args);
        // The test fails if the child has not ended within 120 seconds.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        return p.exitValue();
    }

    public interface Main {
        void run() throws Exception;
    }

    /** Runs a main in this JVM and returns what it printed on stdout and stderr. */
    public static String output(Main main) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream out = System.out, err = System.err;
        // Both streams write into one buffer, so their order is kept. The originals are restored
        // even when main throws.
        System.setOut(new PrintStream(buf, true));
        System.setErr(new PrintStream(buf, true));
        try {
            main.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return buf.toString("ISO-8859-1");
    }

    /**
     * Starts the server and waits until its web port answers and it has loaded all its services
     * (the web port answers before the services after web in jrun.services are loaded).
     */
    public SampleServer start(String... extra) throws Exception {
        return start(List.of(), extra);
    }

    /** As start, with options for the server's JVM, e.g. -Dkey=value. */
    public SampleServer start(List<String> options, String... extra) throws Exception {
        List<String> args = new ArrayList<>(options);
        args.addAll(Arrays.asList("unnamed.JRun", "-start", dir.getPath()));
        args.addAll(Arrays.asList(settings(extra)));
        // Only text written after this point counts as readiness, since the log also holds earlier
        // runs. In ISO-8859-1 the char index equals the byte offset.
        int from = log().length();
        process = java(log, args.toArray(new String[0]));
        // 300 tries 100 ms apart give about 30 seconds, plus the connect attempts.
        for (int i = 0; i < 300; i++) {
            // A child that has ended fails at once with its log instead of waiting out the tries.
            if (!process.isAlive()) {
                throw new IllegalStateException("server ended:\n" + log());
            }
            try (Socket s = new Socket("127.0.0.1", webPort)) {
                // The open port alone is not enough, because the ready line comes only after the
                // services after web are loaded.
                if (log().indexOf("default is ready.", from) >= 0) {
                    return this;
                }
            } catch (IOException notYet) {
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("server did not start:\n" + log());
    }

    public Process process() {
        return process;
    }

    public String log() throws IOException {
        return read(log);
    }

    /** The text of a file, or "" if it is not there. */
    public static String read(File f) throws IOException {
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1) : "";
    }

    /** Runs a command (-stop, -status ...) in this JVM; returns the exit code it asked for, or -1. */
    public int command(String command) throws IOException {
        List<String> args = new ArrayList<>(Arrays.asList(command, dir.getPath()));
        args.addAll(Arrays.asList(settings()));
        return jrun(args.toArray(new String[0]));
    }

    /** Runs unnamed.JRun in this JVM; returns the exit code it asked for, or -1. */
    public static int jrun(String... args) throws IOException {
        final int[] code = {-1};
        // The handler records the code instead of ending this JVM. -1 remains when main returns
        // without asking for an exit.
        JRun.setExitHandler(c -> code[0] = c);
        JRun.main(args);
        return code[0];
    }

    /** Stops the server through its control port and waits for the process to end. */
    public void stop() throws Exception {
        if (process != null && process.isAlive()) {
            command("-stop");
            // A process still alive after 20 seconds is killed.
            if (!process.waitFor(20, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        }
    }

    /** Sends a raw HTTP request and returns the whole response as text. */
    public String http(String request) throws IOException {
        try (Socket s = new Socket("127.0.0.1", webPort)) {
            // A server that does not close the connection fails the read after 30 seconds instead
            // of hanging.
            s.setSoTimeout(30000);
            OutputStream out = s.getOutputStream();
            out.write(request.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            return read(s.getInputStream());
        }
    }

    /** GET of a path with Connection: close. */
    public String get(String path) throws IOException {
        // HTTP/1.0 with Connection: close makes the server end the response by closing, which read
        // waits for.
        return http("GET " + path + " HTTP/1.0\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n");
    }

    /** The status code, the assertion and the body of a raw response. */
    public static int status(String response) {
        // "HTTP/1.1 200 OK" holds the code at indexes 9 to 11.
        return Integer.parseInt(response.substring(9, 12));
    }

    public static void assertStatus(int status, String response) {
        // (?s) lets .* run over the line breaks of headers and body.
        assertTrue(response, response.matches("(?s)HTTP/1\\.[01] " + status + " .*"));
    }

    public static String body(String response) {
        // The body starts after the first blank line. Without one, indexOf gives -1 and the text
        // from index 3 is returned.
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        // read returns -1 at the end of the stream. 0 does not occur with a non-empty array.
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
