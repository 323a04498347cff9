package cydarex.jrun.scripting;

import cydarex.jrun.Logger;
import cydarex.jrun.ServletService;
import cydarex.jrun.jsp.JRunJSPStaticHelpers;
import cydarex.jrun.util.RB;
import cydarex.jrun.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.NativeJavaClass;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Implementation of a scripting engine for the Rhino Javascript interpreter.
 */
public class RhinoRunner implements ScriptEngine {

    // directory to use when pre-compiling JS files.
    private static String OUTPUT_DIR = "/WEB-INF/jsp/";

    // the global object used when executing a compiled script
    private ScriptableObject global;

    // the compiled script
    private Script     script;

    private Logger logger;

    // the programmer need not have any idea about the line separator!
    public static final String lineSep = System.getProperty("line.separator");

    static Class jspStaticHelpersClass;
    static Class bodyTagClass;
    static Class tagClass;
    static Class pageContextClass;

    public RhinoRunner() {

        // Rhino requires an entered Context on this thread before standard objects can be
        // initialized, and every enter must be paired with an exit.
        Context cx = Context.enter();

        // create a scope for the global object
        global = new NativeObject();
	// Filling the global scope once here lets each evaluate() call share the standard JavaScript
	// objects without rebuilding them.
	cx.initStandardObjects(global);

        Context.exit();
    }

    /**
     * init: load the already compiled script class for the page.
     *
     * @param pageContext the context of the page to execute.
     * @throws ServletException if the script could not be loaded
     */
    public void init(PageContext pageContext) throws ServletException {
        try {
            // With both code arguments null, no class is generated, and this call only tries to
            // load one that already exists.
            init(pageContext, null, null);
        } catch (ServletException e) {
            // A missing "_js" class only means the page has not been compiled yet, so it is
            // swallowed; any other failure is rethrown.
            if (e.getRootCause() instanceof ClassNotFoundException) {
                // no compiled class available, nothing to do
            } else {
                throw e;
            }
        }
    }

    /**
     * init: compile the given script into a class and load it.
     *
     * @param pageContext the context of the page to execute.
     * @param scriptBlocks code to be placed inside the service() function
     * @param atScope code to be placed at global scope
     * @throws ServletException if the script failed to compile
     */
    public void init(PageContext pageContext, String scriptBlocks, String atScope) throws ServletException {

        Class script_class;

        if (logger == null) {
            logger = ((ServletService)pageContext.getServletContext()).getLogger();
        }

        ErrorReporter reporter = null;
        // This path is used both to name the generated class and in error messages, so compile and
        // cleanup must derive it the same way.
        String thePath = Utils.getServletPath((HttpServletRequest)pageContext.getRequest());;
        try {

            reporter = new BufferedErrorReporter();

            // Compilation is skipped when both code strings are null, and the already generated
            // class is then loaded as it stands.
            if (atScope != null || scriptBlocks != null) {
                createClass(thePath, pageContext.getServletContext(), reporter, scriptBlocks, atScope);
            }

            // Rhino reports syntax errors through the reporter rather than by throwing, so the
            // reporter has to be checked before loading.
            if (!((BufferedErrorReporter)reporter).hasErrorOccured()) {
                script_class = loadClass(pageContext);
            } else {
                throw new ServletException(((BufferedErrorReporter)reporter).getErrors());
            }

            this.script = (Script)script_class.newInstance();

        } catch (Throwable e) {
            // ServletExceptions, including those carrying compiler errors, pass through as they
            // are, and the generated class file is left in place.
            if (e instanceof ServletException) {
                throw (ServletException)e;
            }

            // try to delete the generated class
            String outputdir;
            // Any other failure deletes the class file so a broken class is not loaded on the next
            // request; getRealPath may return null.
            outputdir = pageContext.getServletContext().getRealPath(OUTPUT_DIR + JRunJSPStaticHelpers.getClassName(thePath) + "_js" + ".class");
            if (outputdir != null) {
                new File(outputdir).delete();
            }

            throw new ServletException(RB.getString(this, "RhinoRunner.CompileException", thePath), e);
        }

        // prepare script for execution
        prepareScript(pageContext);
    }

    private void prepareScript(PageContext pageContext) {
        Context cx = Context.enter();

        Scriptable config, application, page;

        // the servlet config
        config = Context.toObject(pageContext.getServletConfig(), global);
        global.put("config", global, config);

        // the servlet context
        application = Context.toObject(pageContext.getServletContext(), global);
        global.put("application", global, application);

        // the page object
        page = Context.toObject(pageContext.getPage(), global);
        global.put("page", global, page);

        // The helper classes are resolved lazily and cached in static fields; a race between
        // threads at worst loads the same class twice.
        global.put("JRunJSPStaticHelpers", global, new NativeJavaClass(global, jspStaticHelpersClass == null ?
                                                                               jspStaticHelpersClass = RhinoRunner.loadClassForName("cydarex.jrun.jsp.JRunJSPStaticHelpers") : jspStaticHelpersClass));
        global.put("BodyTag", global, new NativeJavaClass(global, bodyTagClass == null ? bodyTagClass = RhinoRunner.loadClassForName("javax.servlet.jsp.tagext.BodyTag") : bodyTagClass));
        global.put("Tag", global, new NativeJavaClass(global, tagClass == null ? tagClass = RhinoRunner.loadClassForName("javax.servlet.jsp.tagext.Tag") : tagClass));
        global.put("PageContext", global, new NativeJavaClass(global, pageContextClass == null ? pageContextClass = RhinoRunner.loadClassForName("javax.servlet.jsp.PageContext") : pageContextClass));

        Context.exit();
    }

    private Class loadClass(PageContext pageContext) throws ClassNotFoundException {
       Class baseClass = pageContext.getPage().getClass();
       // The generated class must be visible to the page's own class loader, and its name is the
       // page class name plus "_js".
       return baseClass.getClassLoader().loadClass(baseClass.getName() + "_js");
    }

    private void createClass(String path, ServletContext servletContext, ErrorReporter reporter, String scriptBlocks, String atScope) throws IOException {
        String  outputClass;
        String  outputFile;

        // get class name to compile to
        outputClass = JRunJSPStaticHelpers.getClassName(path) + "_js";

        // the output directory path
        outputFile = servletContext.getRealPath(OUTPUT_DIR);
        // The class file name is a plain file path with no package, matching setTargetPackage("")
        // below.
        outputFile += File.separatorChar + outputClass;

        // need to create script to compile
        Context cx = Context.enter();
        // With atScope "var a;" and scriptBlocks "x();", the result is "var a;", a newline,
        // "function service() { ", a newline, "x(); } ", a newline, and "service();". A null
        // argument becomes the text "null".
        String code = atScope + lineSep + "function " + "service" + "() { " + lineSep + scriptBlocks + " } " + lineSep + "service();";

        try {
            cx.setTargetPackage("");
            cx.setTargetClassFileName(outputFile);

            // The generated source is written next to the class only at debug level, and a failed
            // write is logged without stopping compilation.
            if (logger.isDebugEnabled()) {
                logger.logDebug(RB.getString(this, "RhinoRunner.PlacingCode", path, outputFile));
                try {
                    // write code to file
                    FileOutputStream fos = new FileOutputStream(outputFile + ".js");
                    fos.write(code.getBytes());
                    fos.flush();
                    fos.close();
                } catch (IOException ioe) {
                    logger.logDebug(RB.getString(this, "RhinoRunner.ExceptionWriting", path), ioe);
                }
            }

            // reader
            StringReader sr = new StringReader(code);

            // reporter
            cx.setErrorReporter(reporter);

            // compile
            cx.compileReader(null, sr, outputFile, /* line */ 1, null);
        } finally {
            // Context.exit runs even when compilation throws, so the thread's Context stays
            // balanced.
            Context.exit();
        }
    }

    /**
     * Evaluate the script
     *
     * @param pageContext context to execute the script under
     * @throws ServletException if evaluating the JS fails
     */
    public void evaluate(PageContext pageContext) throws ServletException {

        String thePath = Utils.getServletPath((HttpServletRequest)pageContext.getRequest());;

        // enter context
        Context cx = Context.enter();

        try {
            // specify globals
            Scriptable local_scope = new NativeObject();
            // The per-request scope falls back to the shared global scope, so request objects
            // never leak into later requests through global.
            local_scope.setParentScope(global);
            // first set all the local vars

            // the servlet writer
            local_scope.put("out", local_scope, Context.toObject(pageContext.getOut(), local_scope));

            // the servlet request
            local_scope.put("request", local_scope, Context.toObject(pageContext.getRequest(), local_scope));

            // the servlet response
            local_scope.put("response", local_scope, Context.toObject(pageContext.getResponse(), local_scope));

            // the PageContext
            local_scope.put("pageContext", local_scope, Context.toObject(pageContext, local_scope));

            // the servlet session
            if (pageContext.getSession() != null) {
                // session and exception are bound only when present, so a script that reads them
                // when absent gets a reference error rather than null.
                local_scope.put("session", local_scope, Context.toObject(pageContext.getSession(), local_scope));
            }

            // the exception object
            if (pageContext.getException() != null) {
                local_scope.put("exception", local_scope, Context.toObject(pageContext.getException(), local_scope));
            }

            // execute
            if (logger.isDebugEnabled()) {
                logger.logDebug("Running page: " + thePath);
            }

            // Calling this before a successful init() leaves script null; the resulting exception
            // is wrapped in a ServletException like any other runtime failure.
            script.exec(cx, local_scope);
        } catch(Exception e) {
            throw new ServletException(RB.getString(this, "RhinoRunner.RunException", thePath), e);
        } finally {
            Context.exit();
        }
    }

    /**
     * Loads a class by name, turning a ClassNotFoundException into a NoClassDefFoundError.
     */
    static Class loadClassForName(String f) {
        try {
            return Class.forName(f);
        } catch (ClassNotFoundException cnfe) {
            // The unchecked error lets the lazy loads in prepareScript run without a throws
            // clause.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
