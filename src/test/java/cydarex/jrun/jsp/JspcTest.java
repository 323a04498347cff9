package cydarex.jrun.jsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cydarex.jrun.SampleServer;

/**
 * The batch compiler, java cydarex.jrun.jsp.JSPServlet [-v] [-n] [-d outdir] [-docroot dir] uri...,
 * run in a child JVM with the document root's WEB-INF/classes on its class path.
 */
public class JspcTest {
    static SampleServer server;
    static File app;

    @BeforeClass
    public static void setUp() throws Exception {
        server = new SampleServer();
        app = new File(server.dir, "default-app");
        // Compiled into WEB-INF/classes, which jspc() also puts on the child JVM's class path, so
        // pages using the t:hello tag compile there.
        server.compile("default-app/WEB-INF/classes", "t/HelloTag.java", JspPagesTest.HELLO_TAG);
        server.write("default-app/WEB-INF/tlds/t.tld", JspPagesTest.HELLO_TLD + "</taglib>\n");
    }

    @AfterClass
    public static void tearDown() throws Exception {
        server.stop();
    }

    /** Runs the batch compiler; returns its exit code followed by its output. */
    static String jspc(String... args) throws Exception {
        File log = File.createTempFile("jspc", ".log");
        // The child gets this test's class path plus the app's WEB-INF/classes, joined with the
        // platform's separator, ":" or ";".
        List<String> cmd = new ArrayList<>(Arrays.asList("-cp", System.getProperty("java.class.path")
            + File.pathSeparator + new File(app, "WEB-INF/classes"), "cydarex.jrun.jsp.JSPServlet"));
        cmd.addAll(Arrays.asList(args));
        int code = SampleServer.run(log, cmd.toArray(new String[0]));
        // The exit code comes first on its own line, so callers check startsWith("0\n") or
        // startsWith("1\n").
        return code + "\n" + SampleServer.read(log);
    }

    static File page(String path, String text) throws Exception {
        return server.write("default-app/" + path, text);
    }

    static File classOf(File dir, String path) {
        // Uses the compiler's own naming helper, so the expected file follows whatever class name
        // a uri maps to.
        return new File(dir, JRunJSPStaticHelpers.getClassName(path) + ".class");
    }

    @Test
    public void compiledPagesRunInTheServer() throws Exception {
        page("tags.jsp", "<%@ taglib uri=\"/WEB-INF/tlds/t.tld\" prefix=\"t\" %>\n<t:hello name=\"<%= \"wor\" + \"ld\" %>\"/>\n");
        page("store/sum.jsp", "sum=<%= 2 + 3 %>\n");
        File out = new File(app, "WEB-INF/jsp");
        // WEB-INF/jsp is where the server looks for page classes, as the unchanged timestamps at
        // the end of this test show.
        out.mkdirs();
        // a wild card, and a uri with its leading slash as typed after the host
        String r = jspc("-v", "-d", out.getPath(), "-docroot", app.getPath(), "/*.jsp", "/store/sum.jsp");
        assertTrue(r, r.startsWith("0\n") && r.contains("Translating: ") && !r.contains("Exception"));
        File tags = classOf(out, "/tags.jsp"), sum = classOf(out, "/store/sum.jsp");
        // The wild card also picked up hello.jsp, a page this test does not write.
        assertTrue(r, tags.exists() && sum.exists() && classOf(out, "/hello.jsp").exists());
        long tagsTime = tags.lastModified(), sumTime = sum.lastModified();

        // Started only after the batch run, so the classes are in place before the pages are first
        // requested.
        server.start();
        r = server.get("/tags.jsp");
        assertTrue(r, r.contains("Hello, world!"));
        r = server.get("/store/sum.jsp");
        assertTrue(r, r.contains("sum=5"));
        // the server ran the batch compiler's classes, not classes of its own
        assertEquals(tagsTime, tags.lastModified());
        assertEquals(sumTime, sum.lastModified());
    }

    @Test
    public void newerOnlySkipsUpToDatePages() throws Exception {
        // A fresh directory holds no classes, so the first -n run compiles every page.
        File out = Files.createTempDirectory("jspc").toFile();
        File same = page("n/same.jsp", "same\n");
        page("n/changed.jsp", "old <%= 1 %>\n");
        String r = jspc("-n", "-v", "-d", out.getPath(), "-docroot", app.getPath(), "n/*.jsp");
        File sameClass = classOf(out, "/n/same.jsp"), changedClass = classOf(out, "/n/changed.jsp");
        assertTrue(r, r.startsWith("0\n") && sameClass.exists() && changedClass.exists());

        // same.jsp older than its class, changed.jsp rewritten after its class
        long t = System.currentTimeMillis() - 10000;
        // Times are set explicitly, a second apart, so the outcome does not depend on the file
        // system's clock resolution.
        same.setLastModified(t);
        sameClass.setLastModified(t + 1000);
        page("n/changed.jsp", "new <%= 2 %>\n");
        // Set back after the rewrite, so only the page's own newer time makes changed.jsp out of
        // date.
        changedClass.setLastModified(t + 1000);
        r = jspc("-n", "-v", "-d", out.getPath(), "-docroot", app.getPath(), "n/same.jsp", "n/changed.jsp");
        assertTrue(r, r.startsWith("0\n") && r.contains("Skipping /n/same.jsp") && !r.contains("Skipping /n/changed.jsp"));
        // A skipped page leaves its class untouched, to the millisecond set above.
        assertEquals(t + 1000, sameClass.lastModified());
        assertTrue(changedClass.lastModified() > t + 1000);
        // The generated source stays next to its class; "new " in it shows the rewritten page was
        // translated.
        String java = SampleServer.read(new File(out, changedClass.getName().replace(".class", ".java")));
        assertTrue(java, java.contains("new "));
    }

    @Test
    public void errorsAndUsageExitWithCode1() throws Exception {
        File out = Files.createTempDirectory("jspc").toFile();
        page("e/bad.jsp", "x\ny\n<% undefinedCall(); %>\n");
        page("e/parse.jsp", "<html>\n<%@ page %>\n");
        page("e/ok.jsp", "ok\n");
        // an error in one page stops neither the others nor the run, which still ends with 1
        String r = jspc("-d", out.getPath(), "-docroot", app.getPath(), "e/bad.jsp", "e/parse.jsp", "e/ok.jsp");
        assertTrue(r, r.startsWith("1\n") && r.contains("Could not compile the page") && r.contains("cannot find symbol")
            && r.contains("Could not parse the page: Encountered \"%>\" at line 2"));
        // ok.jsp is compiled although it follows both failures; the page that failed javac leaves
        // no class.
        assertTrue(r, classOf(out, "/e/ok.jsp").exists() && !classOf(out, "/e/bad.jsp").exists());

        // No uri at all is a usage error.
        r = jspc("-d", out.getPath(), "-docroot", app.getPath());
        assertTrue(r, r.startsWith("1\n") && r.contains("Missing argument: uri") && r.contains("Usage:"));
        // a page that is not there is reported, but is not an error of the run
        r = jspc("-d", out.getPath(), "-docroot", app.getPath(), "e/none.jsp");
        assertTrue(r, r.startsWith("0\n") && r.contains("Page not found: "));
        assertFalse(r, r.contains("Exception"));
    }
}
