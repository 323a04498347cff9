/*
 * Each test gets a fresh sample server. setUp() points the root's jvms.properties at that server's
 * directory under the name default and compiles Hello, keeping its class bytes for the archives.
 * zip(), war() and ear() build archives under the root, and run() launches a tool in a child JVM,
 * returning its output and leaving the exit code in code. earDeploy() and warDeploy() add the
 * arguments each tool needs, and local() reads the local.properties file that the tools edit.
 * refused() and the direct WarDeploy.main calls run in this JVM instead, so their exceptions and
 * output can be checked.
 */
package cydarex.jrun.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cydarex.jrun.SampleServer;

/**
 * WarDeploy and EarDeploy run as a user runs them against a copy of the sample server, which
 * then serves (or no longer serves) what they deployed.
 */
public class DeployToolsTest {
    // The DOCTYPEs' DTDs come from the files that the root's global.properties maps them to.
    static final String WEB_XML = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<!DOCTYPE web-app PUBLIC "
        + "\"-//Sun Microsystems, Inc.//DTD Web Application 2.2//EN\" \"http://java.sun.com/j2ee/dtds/web-app_2_2.dtd\">\n<web-app>\n"
        + "  <servlet><servlet-name>hello</servlet-name><servlet-class>Hello</servlet-class></servlet>\n"
        + "  <servlet-mapping><servlet-name>hello</servlet-name><url-pattern>/hello</url-pattern></servlet-mapping>\n"
        + "</web-app>\n";

    /**
     * The servlet prints its context path, so a reply shows which mount served it.
     */
    static final String SERVLET = """
        import java.io.*; import javax.servlet.http.*;
        public class Hello extends HttpServlet {
          public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            res.setContentType("text/plain");
            res.getWriter().println("hello from " + req.getContextPath());
          }
        }
        """;

    /**
     * A fresh server for each test, stopped in tearDown().
     */
    SampleServer server;
    /**
     * Hello's compiled bytes, placed into every WAR that war() builds.
     */
    byte[] helloClass;
    /**
     * The exit code of the last run() call; each test reads it right after the call it checks.
     */
    int code;

    @Before
    public void setUp() throws Exception {
        server = new SampleServer();
        // The tools find the server directory through the root's jvms.properties.
        Files.write(new File(server.root, "lib/jvms.properties").toPath(),
            ("default=" + server.dir.getAbsolutePath() + "\n").getBytes(StandardCharsets.ISO_8859_1));
        // compile() returns the classes directory, where Hello.class is then read.
        File classes = server.compile("../../build", "Hello.java", SERVLET);
        helloClass = Files.readAllBytes(new File(classes, "Hello.class").toPath());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /** A zip of (name, String or byte[]) pairs under the root. */
    File zip(String name, Object... entries) throws Exception {
        // entries alternate between a name and its data. A String is stored as ISO-8859-1 bytes
        // and any other value must be a byte[]. For example, ("a", "x", "b", bytes) makes two
        // entries; an odd count fails on entries[i + 1].
        File f = new File(server.root, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                Object data = entries[i + 1];
                out.write(data instanceof String ? ((String) data).getBytes(StandardCharsets.ISO_8859_1) : (byte[]) data);
            }
        }
        return f;
    }

    File war(String name, String page) throws Exception {
        return zip(name, "WEB-INF/web.xml", WEB_XML, "WEB-INF/classes/Hello.class", helloClass, "page.html", page);
    }

    File ear(String name, String contextRoot) throws Exception {
        // A null contextRoot leaves the context-root element out, which earDeployRefusals relies
        // on.
        String module = contextRoot == null ? "" : "<context-root>" + contextRoot + "</context-root>";
        // The nested shop.war and beans.jar are built as files under the root and then embedded;
        // the beans.jar file is later compared with the deployed copy.
        return zip(name, "META-INF/application.xml", "<?xml version=\"1.0\"?>\n<!DOCTYPE application PUBLIC \"-//Sun Microsystems, Inc.//DTD "
                + "J2EE Application 1.2//EN\" \"http://java.sun.com/j2ee/dtds/application_1_2.dtd\">\n<application>\n"
                + "  <display-name>store</display-name>\n"
                + "  <module><web><web-uri>shop.war</web-uri>" + module + "</web></module>\n"
                + "  <module><ejb>beans.jar</ejb></module>\n</application>\n",
            "shop.war", Files.readAllBytes(war("shop.war", "store page").toPath()),
            "beans.jar", Files.readAllBytes(zip("beans.jar", "META-INF/ejb-jar.xml", "<ejb-jar/>").toPath()));
    }

    /** Runs [-Dkey=value] tool args in a child JVM; returns its output and sets code to its exit code. */
    String run(String tool, String... args) throws Exception {
        File log = File.createTempFile("tool", ".log", server.root);
        // The tool argument comes first, so it may be a -D option placed before the class name, as
        // earDeploy() does.
        String[] all = new String[args.length + 1];
        all[0] = tool;
        System.arraycopy(args, 0, all, 1, args.length);
        code = SampleServer.run(log, all);
        return SampleServer.read(log);
    }

    /** Runs EarDeploy as the README gives it: -Djrun.rootdir=<root> ... -j <root> -s default args. */
    String earDeploy(String... args) throws Exception {
        // -Djrun.rootdir goes ahead of the main class, followed by -j <root>, -s default and then
        // the caller's arguments.
        return run("-Djrun.rootdir=" + server.root, Stream.concat(Stream.of(EarDeploy.class.getName(), "-j",
            server.root.getPath(), "-s", "default"), Stream.of(args)).toArray(String[]::new));
    }

    String warDeploy(String action, String... settings) throws Exception {
        // The action first, then the server name and root, so the caller's settings come after
        // them and override them.
        String[] args = new String[settings.length + 3];
        args[0] = action;
        args[1] = "deploy.server.name=default";
        args[2] = "deploy.jrun.rootdir=" + server.root;
        System.arraycopy(settings, 0, args, 3, settings.length);
        return run(WarDeploy.class.getName(), args);
    }

    Properties local() throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(new File(server.dir, "local.properties"))) {
            p.load(in);
        }
        return p;
    }

    @Test
    public void warDeployServeAndRemove() throws Exception {
        // Deploys the WAR into <server>/shop under the name shop, at the context path /shop.
        String[] deploy = {"deploy.war.path=" + war("shop.war", "shop page"),
            "deploy.webapp.rootdir=" + new File(server.dir, "shop"), "deploy.webapp.name=shop",
            "deploy.context.path=/shop"};
        String out = warDeploy("-deploy", deploy);
        // The tool's output is the failure message.
        assertEquals(out, 0, code);
        Properties p = local();
        // The deploy registers the application, maps /shop to it and sets its class and root
        // directory, leaving the root mapping to default-app.
        assertEquals("shop", p.getProperty("servlet.webapps"));
        assertEquals("shop", p.getProperty("webapp.mapping./shop"));
        assertEquals("{webapp.service-class}", p.getProperty("shop.class"));
        assertEquals(new File(server.dir, "shop").getCanonicalPath(), p.getProperty("shop.rootdir"));
        assertEquals("default-app", p.getProperty("webapp.mapping./"));
        // The rewritten file still begins with its original comment line.
        assertTrue(Files.readString(new File(server.dir, "local.properties").toPath()).startsWith("# The sample server."));

        // Deploying the same name a second time exits with code 1 and names the conflict.
        out = warDeploy("-deploy", deploy);
        assertEquals(1, code);
        assertTrue(out, out.contains("A web application named shop already exists."));

        server.start();
        assertTrue(server.get("/shop/page.html").contains("shop page"));
        assertTrue(server.get("/shop/hello").contains("hello from /shop"));
        server.stop();

        out = warDeploy("-remove", "deploy.webapp.name=shop");
        assertEquals(out, 0, code);
        p = local();
        // After removal, servlet.webapps is an empty string rather than absent, while the shop
        // mapping and root directory keys are deleted.
        assertEquals("", p.getProperty("servlet.webapps"));
        assertNull(p.getProperty("webapp.mapping./shop"));
        assertNull(p.getProperty("shop.rootdir"));
        server.start();
        assertTrue(server.get("/shop/page.html").startsWith("HTTP/1.0 404"));
    }

    /** Runs WarDeploy.main in this JVM and returns the message it was refused with. */
    static String refused(String... args) {
        // Any IllegalArgumentException ends the call, and its message is returned.
        try {
            WarDeploy.main(args);
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
        // fail() throws, so the return that follows only satisfies the compiler.
        fail("not refused");
        return null;
    }

    @Test
    public void warDeployRules() throws Exception {
        String root = "deploy.jrun.rootdir=" + server.root;
        File target = new File(server.dir, "app");
        // The checks run in order: the action, then the form of each argument, then the required
        // properties, then the server name.
        assertEquals("Unknown action -undeploy: the first argument must be -deploy, -remove or -redeploy.",
            refused("-undeploy"));
        assertEquals("Invalid argument app: expected name=value.", refused("-deploy", "app"));
        assertEquals("Required property deploy.war.path is not set.", refused("-deploy", root));
        assertEquals("No server named other is listed in jvms.properties.", refused("-remove", root,
            "deploy.server.name=other"));
        // A zip with no WEB-INF/web.xml, refused as an invalid web application.
        File notWar = zip("plain.zip", "page.html", "x");
        assertEquals(notWar.getCanonicalPath() + " is not a valid web application: WEB-INF/web.xml is missing.",
            refused("-deploy", root, "deploy.server.name=default", "deploy.war.path=" + notWar,
                "deploy.webapp.rootdir=" + target));

        // An entry that would land outside the application directory stops the deploy before
        // local.properties is written.
        String before = Files.readString(new File(server.dir, "local.properties").toPath());
        // target is <server>/app, so ../../outside.txt would resolve two levels up to
        // servers/outside.txt under the root.
        File evil = zip("evil.war", "WEB-INF/web.xml", WEB_XML, "../../outside.txt", "x");
        // The IOException comes out as printed output rather than thrown, so output() captures it.
        String trace = SampleServer.output(() -> WarDeploy.main(new String[] {"-deploy", root,
            "deploy.server.name=default", "deploy.war.path=" + evil, "deploy.webapp.rootdir=" + target,
            "deploy.webapp.name=app", "deploy.context.path=/app"}));
        assertTrue(trace, trace.startsWith("java.io.IOException: Illegal entry path: ../../outside.txt"));
        assertFalse(new File(server.root, "servers/outside.txt").exists());
        // local.properties is byte-for-byte unchanged.
        assertEquals(before, Files.readString(new File(server.dir, "local.properties").toPath()));

        // Settings from -config files, the command line winning; redeploy of an expanded
        // directory replaces the application's files and keeps one entry.
        File config = new File(server.root, "deploy.properties");
        // The config file names the application fromfile, but the command line's
        // deploy.webapp.name=app wins.
        Files.writeString(config.toPath(), root + "\ndeploy.server.name=default\ndeploy.webapp.name=fromfile\n"
            + "deploy.context.path=/app\ndeploy.webapp.rootdir=" + target + "\n");
        WarDeploy.main(new String[] {"-deploy", "-config=" + config, "deploy.webapp.name=app",
            "deploy.war.path=" + war("app.war", "first")});
        // An expanded directory with only web.xml and page.html, and no classes.
        File dir = new File(server.root, "expanded");
        Files.createDirectories(new File(dir, "WEB-INF").toPath());
        Files.writeString(new File(dir, "WEB-INF/web.xml").toPath(), WEB_XML);
        Files.writeString(new File(dir, "page.html").toPath(), "second");
        WarDeploy.main(new String[] {"-redeploy", "-config=" + config, "deploy.webapp.name=app",
            "deploy.war.path=" + dir});
        // page.html now holds the directory's text, while Hello.class from the first deploy is
        // still present.
        assertEquals("second", Files.readString(new File(target, "page.html").toPath()));
        assertTrue(new File(target, "WEB-INF/classes/Hello.class").exists());
        Properties p = local();
        // One entry named app remains, and fromfile never received settings.
        assertEquals("app", p.getProperty("servlet.webapps"));
        assertEquals("app", p.getProperty("webapp.mapping./app"));
        assertNull(p.getProperty("fromfile.rootdir"));
    }

    @Test
    public void earDeployWebAndEjbModules() throws Exception {
        // Builds the EAR with context root store, so the web module deploys to <server>/store at
        // /store.
        File ear = ear("store.ear", "store");
        // -v prints progress and -d deploys.
        String out = earDeploy("-v", "-d", ear.getPath());
        assertEquals(out, 0, code);
        assertTrue(out, out.contains("store: deploying web module shop.war to "
            + server.dir.getAbsolutePath() + File.separator + "store on server default with context path /store"));
        assertTrue(out, out.contains("store: deploying EJB module beans.jar"));
        // The EJB module is copied to the deploy directory, listed, and handed to Deploy.
        assertTrue(out, out.contains("jars listed in ejipt.ejbJars"));
        assertEquals("store", local().getProperty("webapp.mapping./store"));
        // The deployed jar is an exact copy of the beans.jar that ear() wrote under the root.
        assertArrayEquals(Files.readAllBytes(new File(server.root, "beans.jar").toPath()),
            Files.readAllBytes(new File(server.dir, "deploy/beans.jar").toPath()));
        Properties deploy = new Properties();
        try (FileInputStream in = new FileInputStream(new File(server.dir, "deploy/deploy.properties"))) {
            deploy.load(in);
        }
        // The value starts with a comma, so the jar name was added to an empty list.
        assertEquals(",beans.jar", deploy.getProperty("ejipt.ejbJars"));

        server.start();
        assertTrue(server.get("/store/hello").contains("hello from /store"));
        assertTrue(server.get("/store/page.html").contains("store page"));
        server.stop();

        // -x undeploys: the /store mapping is removed and beans.jar drops out of
        // deploy.properties.
        out = earDeploy("-x", ear.getPath());
        assertEquals(out, 0, code);
        assertNull(local().getProperty("webapp.mapping./store"));
        assertFalse(Files.readString(new File(server.dir, "deploy/deploy.properties").toPath()).contains("beans.jar"));
    }

    @Test
    public void earDeployRefusals() throws Exception {
        String ear = EarDeploy.class.getName();
        String before = Files.readString(new File(server.dir, "local.properties").toPath());
        // A context root of ../outside is refused with exit code 1; no directory is created and
        // local.properties stays as it was.
        String out = earDeploy("-d", ear("out.ear", "../outside").getPath());
        assertEquals(1, code);
        assertTrue(out, out.contains("Illegal deployment path"));
        assertFalse(new File(server.root, "servers/outside").exists());
        assertEquals(before, Files.readString(new File(server.dir, "local.properties").toPath()));

        String usage = "java cydarex.jrun.tools.EarDeploy [options] [arguments]";
        // An EAR whose web module has no context root gets the usage text and exit code 1.
        out = earDeploy("-d", ear("noroot.ear", null).getPath());
        assertEquals(1, code);
        assertTrue(out, out.startsWith(usage));
        // Run with no -Djrun.rootdir, -j or -s, so the tool reports each missing argument along
        // with the usage; the exit code is not checked.
        out = run(ear, "-d", ear("plain.ear", "plain").getPath());
        assertTrue(out, out.contains("Missing argument: rootdir") && out.contains("Missing argument: server")
            && out.contains(usage));
        // A path that does not exist exits with code 1 and leaves local.properties untouched.
        out = earDeploy("-d", "no-such.ear");
        assertEquals(1, code);
        assertTrue(out, out.contains("The EAR file no-such.ear does not exist."));
        assertEquals(before, Files.readString(new File(server.dir, "local.properties").toPath()));
    }
}
