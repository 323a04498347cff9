package cydarex.jrun.security;

import static cydarex.jrun.SampleServer.assertStatus;
import static cydarex.jrun.SampleServer.body;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import cydarex.jrun.SampleServer;

/**
 * The sample started under -Djava.security.manager=AdvancedSecurityManager: the server hands it
 * its settings, JSP pages are translated and compiled, and a servlet reads only the files that
 * security.default.readfiles lists.
 */
public class SecurityManagerTest {
    /**
     * Prints the first line of the file named by f, or the message of the SecurityException that
     * stops the read.
     */
    static final String READ_FILE = "import java.io.*;\n"
            + "import javax.servlet.http.*;\n"
            + "public class ReadFile extends HttpServlet {\n"
            + "  public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {\n"
            + "    PrintWriter out = res.getWriter();\n"
            + "    try (BufferedReader in = new BufferedReader(new FileReader(req.getParameter(\"f\")))) {\n"
            + "      out.print(in.readLine());\n"
            + "    } catch (SecurityException e) {\n"
            + "      out.print(e.getMessage());\n"
            + "    }\n"
            + "  }\n"
            + "}\n";

    @Test
    public void servletReadsOnlyTheListedFilesUnderTheManager() throws Exception {
        SampleServer server = new SampleServer();
        // Canonical paths are used because the denial message below quotes the canonical path,
        // lower-cased.
        File app = new File(server.dir, "default-app").getCanonicalFile();
        String inside = server.write("default-app/inside.txt", "inside\n").getCanonicalPath();
        String outside = server.write("outside.txt", "outside\n").getCanonicalPath();
        server.compile("default-app/WEB-INF/classes", "ReadFile.java", READ_FILE);
        // the application, the JDK that compiles JSP pages, and the server's own class path,
        // whose classes load during requests
        StringBuilder readFiles = new StringBuilder(app.getPath());
        readFiles.append(',').append(new File(System.getProperty("java.home")).getCanonicalPath());
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            // the folder of each entry: javac also looks for the jars a jar's manifest names beside it
            readFiles.append(',').append(new File(entry).getCanonicalFile().getParent());
        }
        // The manager is set as a JVM option, and the server passes it the readfiles list.
        server.start(List.of("-Djava.security.manager=cydarex.jrun.security.AdvancedSecurityManager"),
                "security.default.readfiles=" + readFiles);
        try {
            assertStatus(200, server.get("/index.html"));
            String page = body(server.get("/hello.jsp?name=Ann"));
            assertTrue(page, page.contains("Hello, Ann!") && page.contains("<li>5 x 5 = 25</li>"));
            assertEquals("inside", body(server.get("/servlet/ReadFile?f=" + URLEncoder.encode(inside, "UTF-8"))));
            String denied = body(server.get("/servlet/ReadFile?f=" + URLEncoder.encode(outside, "UTF-8")));
            // Reading outside the listed folders is denied with the path in lower case.
            assertEquals("Cannot read file '" + outside.toLowerCase() + "'.", denied);
            server.command("-stop");
            // The process must exit before the server is started again on the same folder.
            assertTrue(server.process().waitFor(20, TimeUnit.SECONDS));

            // without the flag nothing restricts the servlet
            server.start("security.default.readfiles=" + readFiles);
            assertEquals("outside", body(server.get("/servlet/ReadFile?f=" + URLEncoder.encode(outside, "UTF-8"))));
        } finally {
            server.stop();
        }
    }
}
