package cydarex.jrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import unnamed.JRun;

/** The command line: -version, -info, -start, -status, -stop, -restart and its errors. */
public class JRunCommandTest {

    /** Runs JRun.main in this JVM; returns {exit code, stdout + stderr}. */
    static Object[] run(String... args) throws Exception {
        final int[] code = {-1};
        JRun.setExitHandler(c -> code[0] = c);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream out = System.out, err = System.err;
        System.setOut(new PrintStream(buf, true));
        System.setErr(new PrintStream(buf, true));
        try {
            JRun.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return new Object[] {code[0], buf.toString()};
    }

    @Test
    public void versionAndInfo() throws Exception {
        assertEquals("3.0", ((String) run("-version")[1]).trim());
        String[] info = ((String) run("-info")[1]).split("\\R");
        assertEquals("Version 3.0", info[1]);
        assertTrue(info[2], info[2].endsWith(" Edition"));
    }

    @Test
    public void startStatusStop() throws Exception {
        SampleServer server = new SampleServer().start();
        try {
            assertEquals(7, server.command("-status"));
            String log = server.log();
            assertTrue(log, log.contains("Loading service license"));
            assertTrue(log, log.contains("control is listening on 127.0.0.1:" + server.controlPort));
            server.command("-stop");
            assertTrue(server.process().waitFor(20, TimeUnit.SECONDS));
            assertEquals(8, server.command("-status"));
        } finally {
            server.process().destroyForcibly();
        }
    }

    @Test
    public void restartExitsWithFive() throws Exception {
        SampleServer server = new SampleServer().start();
        try {
            server.command("-restart");
            assertTrue(server.process().waitFor(20, TimeUnit.SECONDS));
            assertEquals(5, server.process().exitValue());
        } finally {
            server.process().destroyForcibly();
        }
    }

    @Test
    public void noLocalPropertiesExitsWithSix() throws Exception {
        File empty = java.nio.file.Files.createTempDirectory("nolocal").toFile();
        Object[] result = run("-start", empty.getPath());
        assertEquals(6, result[0]);
        assertTrue((String) result[1], ((String) result[1]).contains("local.properties"));
    }

    @Test
    public void unknownCommandIsLogged() throws Exception {
        SampleServer server = new SampleServer();
        Object[] result = run("-bogus", server.dir.getPath());
        assertEquals(-1, result[0]);
        assertTrue((String) result[1], ((String) result[1]).contains("Unknown command: bogus"));
    }
}
