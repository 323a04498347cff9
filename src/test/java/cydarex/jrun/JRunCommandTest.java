/*
 * Tests the command line of unnamed.JRun: commands run in this JVM through SampleServer.jrun,
 * which captures the exit code asked for, while the server runs in a child JVM on free ports. Each
 * server test kills the child in finally, so no process outlives a failed assertion.
 */
package cydarex.jrun;

import static cydarex.jrun.SampleServer.jrun;
import static cydarex.jrun.SampleServer.output;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The command line: -version, -info, -start, -status, -stop, -restart and its errors. */
public class JRunCommandTest {

    @Test
    public void versionAndInfo() throws Exception {
        assertEquals("3.0", output(() -> jrun("-version")).trim());
        // The regex \R splits on any line break.
        String[] info = output(() -> jrun("-info")).split("\\R");
        assertEquals("Version 3.0", info[1]);
        assertTrue(info[2], info[2].endsWith(" Edition"));
    }

    @Test
    public void startStatusStop() throws Exception {
        SampleServer server = new SampleServer().start();
        try {
            // -status asks for exit code 7 while the server runs and 8 once it has stopped.
            assertEquals(7, server.command("-status"));
            String log = server.log();
            assertTrue(log, log.contains("Loading service license"));
            assertTrue(log, log.contains("control is listening on 127.0.0.1:" + server.controlPort));
            server.command("-stop");
            // -stop only sends the request, so the child gets up to 20 seconds to exit before
            // status is asked again.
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
        // The temporary directory is empty, so it has no local.properties file.
        String out = output(() -> assertEquals(6, jrun("-start", empty.getPath())));
        assertTrue(out, out.contains("local.properties"));
    }

    @Test
    public void unknownCommandIsLogged() throws Exception {
        SampleServer server = new SampleServer();
        // -1 means JRun.main returned without asking for an exit code; the server is never
        // started, and only its directory is passed.
        String out = output(() -> assertEquals(-1, jrun("-bogus", server.dir.getPath())));
        assertTrue(out, out.contains("Unknown command: bogus"));
    }
}
