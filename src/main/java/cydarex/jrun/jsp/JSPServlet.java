package cydarex.jrun.jsp;

import cydarex.jrun.CompilationFailedException;
import cydarex.jrun.CompilerError;
import cydarex.jrun.JRunServletException;
import cydarex.jrun.JavaCompiler;
import cydarex.jrun.LogManager;
import cydarex.jrun.Logger;
import cydarex.jrun.PageTranslator;
import cydarex.jrun.ServletLoader;
import cydarex.jrun.ServletService;
import cydarex.jrun.scripting.JavaCompilerService;
import cydarex.jrun.scripting.ScriptEngineFactory;
import cydarex.jrun.servlet.JRunServletPool;
import cydarex.jrun.util.RB;
import cydarex.jrun.util.Utils;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This is the main servlet that translates and compiles JSP
 *   for execution on JRun.
 *
 */
public class JSPServlet
	extends ServletService
	implements PageTranslator
{
	
	/** The location of the stylesheets used for translation. */
	public static final String STYLESHEET_PREFIX =
		"cydarex/jrun/jsp/jsp-";

	/** 
	 * The request attribute used to specify the path to
	 * resolve requests to in case of an include or forward.
	 */
	public static final String SERVLET_PATH =
		"javax.servlet.include.servlet_path";

	/** The directory where we write generated servlets. */
	static final String JSP_OUTPUT_DIR = "/WEB-INF/jsp";
	
	/** The message key used when a required argument is missing. */
	private static final String MISSING_ARG =
		"JSPServlet.ArgumentMissing";
	
	/** The message key used when a reload fails. */
	private static final String RELOAD_FAILED =
		"JSPServlet.ReloadFailed";

	/** The ServletContext used to talk to the outside world. */
	private ServletContext context;

	/** The Logger used to log activities. */
	private Logger logger;

	/** The thing that takes the page to Java for compilation. */
	private JavaCompiler javaCompiler;

	/** A list of XSLProcessors, one per supported dialect. */
	private Hashtable xslProcessors;

	/** The directory where we write the generated servlets. */
	private String outputDir;
	
	/** 
	 * A pool of locks to ensure thread-safety of each mapped JSP. 
	 * The number was chosen to be prime and large. 
	 */
	private Object[] pageLocks = new Object[179];

	/** A switch to tell if we process global.jsa. */
	private boolean checkjsa = false;
	
	/**
	 * Constructor for generating instances of this servlet.
	 */
	public JSPServlet() {
		xslProcessors = new Hashtable();
		// prepopulate this pool of objects so we never have to synchronize
		// on the array after it is created
		for (int i = 0; i < pageLocks.length; i++)
			pageLocks[i] = new Object();
	}

	/**
	 * Constructor for JSPC main() to use.
	 */
	public JSPServlet(String compilerPath, String outDir) {
		this();
		this.outputDir = outDir;
		this.javaCompiler = new JavaCompilerService(compilerPath);
		this.logger = LogManager.getLogger();
	}

	/**
	 * Returns information about this servlet.
	 *
	 * @return String information about this servlet.
	 */
	public String getServletInfo() {
		return "JRun JSP 1.1";
	}
	
	/** Translates and compiles the page at the given path. */
	public void translatePage(final String path, final boolean xmlOnly)
		throws ServletException
	{
		try {
			loadPage(path, JRunJSPStaticHelpers.getClassName(path), null);
		}
		catch (IOException e) {
			throw new ServletException("IOException during translation.", e);
		}
	}

	/** Returns the servlet name generated for the given uri. */
	public String getServletName(String uri) {
		return JRunJSPStaticHelpers.getClassName(uri);
	}
	
	/**
	 * Peeks into the initialization arguments to see what paths are
	 * in order, as well as any optional debugging flag.
	 *
	 * @param config A description of the environment our servlet is
	 *    being instantiated in.
	 *
 	 * @exception ServletException Something is wrong with the
	 *    initialization arguments.
	 */
	public void init(ServletConfig config)
		throws ServletException
	{
		super.init(config);
		this.context = config.getServletContext();

		checkjsa = new Boolean(config.getInitParameter("checkjsa")).booleanValue();

		// make sure we have our own jspfactory for better reloadability
		JspFactory.setDefaultFactory(new JRunJspFactory());

		javaCompiler = (JavaCompiler)loadService(config.getInitParameter("compiler"));

		// add this application's classpath to the compilers
		StringBuffer sb = new StringBuffer(javaCompiler.getClasspath());
		Object configCP = context.getAttribute("cydarex.jrun.ServletLoader.CLASSPATH");
		if (configCP != null) {
			sb.append(System.getProperty("path.separator"));
			sb.append(configCP);
			javaCompiler.setClasspath(sb.toString());
		}
		// setup the output directory for classes
		if (outputDir == null) {
			this.outputDir = context.getRealPath(JSP_OUTPUT_DIR);
			File f = new File(outputDir);
			if (!f.exists())
				f.mkdirs();
		}
		this.logger = LogManager.getLogger(config.getInitParameter("logger"));
		// initialize the scripting engine framework
		ScriptEngineFactory.init(config);

		// register ourself as a service
		this.registerService(this);
	}

	public Object loadService(String id)
	  throws ServletException
	{
		return ((ServletLoader)getServletContext()).getServletReference(id);
	}

	/**
	 * This method is called by the JRun servlet engine to
	 * process a request.  First we ensure that we have the
	 * right servlet for the request, and if not, kick off
	 * the translation process.  Then we reload the servlet
	 * in the servlet engine so that the translated and compiled
	 * page replaces the placeholder.  This "tying the knot"
	 * process allows us to auto-reload pages without restarting
	 * the jrun.exe server.
	 */
	public void service(final ServletRequest req, final ServletResponse res) 
	  throws ServletException, IOException
	{
		HttpServletRequest request = (HttpServletRequest)req;
		HttpServletResponse response = (HttpServletResponse)res;
		String servletPath = Utils.getServletPath(request);
		
		// first see if we're being asked to precompile the page
		boolean preServlet = handlePrecompile(request, response);
		// intercept /global.jsa requests
		if (checkjsa) processGlobalJSA(request, response, servletPath);

		String className = JRunJSPStaticHelpers.getClassName(servletPath);
		loadPage(servletPath, className, request);

		if ((checkjsa && servletPath.endsWith("global.jsa")) ||
			preServlet)
				return;

		// hand the request over to the translated page
		RequestDispatcher rd = context.getNamedDispatcher(className);
		rd.forward(req, res);
	}

	// tie the knot between the actual servlet and the original bootstrap
	// servlet that was first registered.
	private void loadPage(String servletPath, String className,
		HttpServletRequest request) throws IOException, ServletException
	{
		Servlet servlet;
		// The unlocked lookup lets a page whose servlet already exists take the lookup cost before
		// the shared lock; the result is discarded and fetched again under the lock.
		loadServlet(className);
		// we synch on the uri in order to associate unique locks with each jsp page
		synchronized(getLock(servletPath)) {
			// Re-read inside the lock so a thread that waited here sees a servlet another thread
			// just created, and does not translate again.
			servlet = loadServlet(className);
			boolean translationNeeded = false;
			try {
				translationNeeded = servletNeedsCreating(servlet, servletPath);
			}
			catch (JRunServletException e) {
				// A missing dependency of an existing servlet is swallowed and translation is
				// skipped, so the old servlet keeps serving; only a brand new page propagates the
				// error.
				if (servlet == null)
					throw e;
			}
			if (translationNeeded) {
				TranslationContext ctx =
					new TranslationContext(context, servletPath, request, outputDir);
				checkServletPath(servletPath);
				createServlet(ctx);
				// An existing servlet must be reloaded to pick up the new class; when none
				// existed, loading it registers it for the first time.
				if (servlet != null)
					((ServletLoader)context).reloadServlet(className);
				else
					loadServlet(className);
			}
		}
	}

	// get the appropriate lock for a servlet path
	private final Object getLock(final String path) {
		// rehash to ensure good dispersal
		int hash = path.hashCode();
		// Masking the sign bit keeps the index non-negative; a plain % on a negative hashCode
		// would give a negative index. For example, a hash of -5 becomes 2147483643, and
		// 2147483643 % 179 falls within 0..178.
		hash = (hash & 0x7fffffff);
		// Different paths can share a lock, which only serializes them and never breaks
		// correctness.
		hash = hash % pageLocks.length;
		return pageLocks[hash];
	}

	// has the user requested us to pre-compile only?
	// "/jtest.jsp?jsp_precompile"   // true
	// "/jtest.jsp?jsp_precompile="  // also true
	private boolean handlePrecompile(final HttpServletRequest req,
		final HttpServletResponse resp)
		throws ServletException
	{
		boolean preCompile = false;
		
		String notUsed = req.getParameter("jsp_precompile");
		if (notUsed != null) {
			// An empty value counts as true, so a bare "?jsp_precompile" asks only for
			// compilation.
			if (notUsed.equals("") || notUsed.equals("true")) {
				preCompile = true;
			} else if (notUsed.equals("false")) {
				preCompile = false;
			} else {
				// Any value other than empty, "true" or "false" fails the request rather than
				// falling back to a normal run.
				throw new ServletException(RB.getString(this,
					"JSPServlet.InvalidPrecompileValue", notUsed));
			}
		}

		return preCompile;
	}

	/**
	 * This method is used by the service method to get an actual
	 * reference to the servlet page, and may be replaced by a
	 * ServletProxy instance that is keeping track of the service
	 * name, but hasn't yet been bound in the registry to the actual
	 * implementing servlet instance.
	 *
	 * @param className the name of the class to load.
	 * @return the servlet, or null if it could not be loaded.
	 */
	private Servlet loadServlet(String className)
	{
		Servlet servlet = null;
		try {
			servlet = ((ServletLoader)context).getServletReference(className);
		}
		catch (ServletException e) {
			// Only a missing class is reported as null; the assignment repeats the initial null,
			// so every ServletException ends up as null here.
			if (e.getRootCause() != null &&
				e.getRootCause() instanceof ClassNotFoundException)
					servlet = null;
		}
		catch (java.lang.NoClassDefFoundError e) {
			servlet = null;
		}
		return servlet;
	}
	
	/**
	 * Process global.jsa handling if so configured so.  This uses
	 * a cheesy way of putting the global.jsa page into the request
	 * object so that application.jsp/scripting can use it.
	 */	
	private void processGlobalJSA(final ServletRequest request, final ServletResponse response, final String servletPath)
	  throws IOException, ServletException
	{		  
		// ignore requests for global.jsa
		if (servletPath.endsWith("global.jsa")) return;

		// get the global.jsa file, if it exists
		String expPath = TranslationContext.expandURI(servletPath,"global.jsa");
		String modPath = context.getRealPath(expPath);
		if (modPath == null || !new File(modPath).exists()) return;

		// get the interpreted/compiled version of global.jsa.
		synchronized (getLock(servletPath.substring(0,servletPath.lastIndexOf('/')) + "/global.jsa")) {
			// Only one global.jsa is attached per request, so a nested include or forward does not
			// run it again.
			if (request.getAttribute("cydarex.jrun.jsp.GLOBALJSAPAGE") == null) {
				String oldPath = (String)request.getAttribute(SERVLET_PATH);

				// point the include path at the global.jsa of the page's directory
				expPath = servletPath.substring(0,servletPath.lastIndexOf('/'));
				expPath = expPath + "/global.jsa";
				request.setAttribute(SERVLET_PATH,expPath);
				// This recursive call compiles global.jsa through the normal path. It cannot
				// recurse again because that path ends in global.jsa, which makes both this method
				// and service return early.
				service(request, response);
				// Restored even when it was null, so the include attribute is cleared again rather
				// than left pointing at global.jsa.
				request.setAttribute(SERVLET_PATH,oldPath);

				// grab a reference to global.jsa or return
				Servlet ref = ((ServletLoader)context).getServletReference(JRunJSPStaticHelpers.getClassName(expPath));
				if (ref != null) {
					request.setAttribute("cydarex.jrun.jsp.GLOBALJSAPAGE",ref);
				}
			}
		} // synchronized
	}

	/**
	 * Returns true if we need to translate following a call to
	 * our service() method.  Reasons we listen to are:
	 * 
	 * 1.  No servlet exists for the path provided.
	 * 2.  The servlet is not a JRunJspPage instance, so we
	 *     need to replace it with a compiled one.
	 * 3.  The servlet was generated by an older version of
	 *     the translator.  This allows JRun to be upgraded
	 *     without destroying jsp pages already translated and
	 *     compiled with earlier versions.
	 * 4.  A dependency has changed.  The timestamp of file
	 *     has changed and we need to recompile.
	 *
	 * A dependency that can no longer be found raises a
	 * JRunServletException with a 404 status.
	 */
	private boolean servletNeedsCreating(Servlet servlet, String name)
	  throws IOException, JRunServletException
	{
		// reason #1 we need to translate; no servlet!
		boolean needsTranslation = false;
		if (servlet == null) {
			needsTranslation = true;
			if (logger.isDebugEnabled()) {
				logger.logDebug(RB.getString(this, "JSPServlet.NewPage", name));
			}
		}
		else {
			// if we're working with a load balanced servlet, we need to get the
			// underlying implementor of the servlet interface to at least check
			// the two examples below (type of servlet and translation version).
			// We don't want this wrapper because we want the translation to
			// take place against all instances of the servlet when
			// it is more than 1 and reason #3 or #4 is true.
			if (servlet instanceof JRunServletPool)
			  servlet = ((JRunServletPool)servlet).getServlet();
			// reason #2 we need to translate; not generated here
			if (servlet instanceof JRunJspPage) {
				JRunJspPage jrp = (JRunJspPage)servlet;
				// reason #3 we need to translate; old translation version
				if (jrp.__getTranslationVersion() != 14) {
					needsTranslation = true;
					if (logger.isDebugEnabled()) {
						logger.logDebug(RB.getString(this,
							"JSPServlet.OldTranslationVersion", name));
					}
				}
				else {
					// reason #4 we need to translate; page or include has changed
					String[] deps = jrp.__getDependencies();
					long[] lmTimes = jrp.__getLastModifiedTimes();
					// The dependency array may be padded with nulls; the first null ends the list.
					// lmTimes is indexed in step, so both arrays must have matching order.
					for (int i = 0; i < deps.length && deps[i] != null; i++) {
						URLConnection conn = getURLConnection(deps[i]);
						if (conn == null) {
							throw new JRunServletException(
								RB.getString(this, "JSPServlet.ResourceNotFound",
								name, deps[i]), HttpServletResponse.SC_NOT_FOUND);
						}
						// Any difference, newer or older, triggers retranslation, so restoring an
						// older file also recompiles.
						if (conn.getLastModified() != lmTimes[i]) {
							needsTranslation = true;
							if (logger.isDebugEnabled()) {
								logger.logDebug(RB.getString(this, "JSPServlet.TimeStampChange",
									name, deps[i], String.valueOf(lmTimes[i]),
									String.valueOf(conn.getLastModified())));
							}
							
							// One changed dependency is enough, so the remaining ones are not
							// checked.
							break;
						}
					}
				}
			}
			else {
				needsTranslation = true;
				if (logger.isDebugEnabled()) {
					logger.logDebug(RB.getString(this, "JSPServlet.NotCreatedByJRun", name));
				}
			}
		}

		return needsTranslation;
	}

	/**
	 * Gets an URLConnection given a dependency, path or URL.
	 *
	 * @param pathOrURL the resource path to open.
	 * @return URLConnection, or null if the resource cannot be opened.
	 */
	private URLConnection getURLConnection(String pathOrURL)
	{
		URLConnection conn = null;
		try {
			URL url = context.getResource(pathOrURL);
			// A null result means the resource is gone, and the caller turns that into a 404.
			if (url == null) return null;
			conn = url.openConnection();
		}
		catch (MalformedURLException e) {}
		catch (IOException e) {}
		return conn;
	}
	
	/**
	 * Does all the work in transforming from input JSP to output .java file
	 * and compiling it, going through an intermediate XML form produced
	 * by the parser.
	 *
	 * @param ctx The TranslationContext for this pass.
	 *
	 * @exception ServletException Thrown when parsing, processing or
	 *    compiling the page fails.
	 * @exception IOException Thrown in case of file errors.
	 */
	private synchronized void createServlet(TranslationContext ctx)
		throws ServletException, IOException
	{
		// 1. parse page up into internal xml
		CharArrayWriter caw = new CharArrayWriter(1024);
		parsePage(ctx, caw);
		char[] xmlText = caw.toCharArray();

		// can save internal xml off
		if (logger.isDebugEnabled()) {
			FileOutputStream fos = null;
			try {
				// The intermediate XML is written to disk only when debug logging is on; otherwise
				// it exists only in memory.
				fos = new FileOutputStream(ctx.getPathToXMLFile(outputDir));
				Writer w = new OutputStreamWriter(fos);
				w.write(xmlText,0,xmlText.length);
				w.flush();			
			}
			finally {
				if (fos != null) fos.close();
			}
		}

		// 2. process that internal XML into Java output file
		processPage(ctx, new CharArrayReader(xmlText));
		
		// 3. compile resulting java
		compilePage(ctx);
		
	}

	/**
	 * Fires off the parser to generate the XML file.
	 */
	private void parsePage(TranslationContext ctx, CharArrayWriter caw)
		throws ServletException, IOException
	{
		try {
			if (logger.isDebugEnabled()) {
				logger.logDebug(RB.getString(this, "JSPServlet.Running",
					"parser", ctx.getServletPath()));
			}
			JSPParser.generateXML(ctx, caw);
		}
		catch (ParseException e) {
			throw new ServletException(
				RB.getString(this, "JSPServlet.ParseError", e.getMessage()), e);
		}
	}

	/**
	 * Does the actual work in transforming the intermediate XML
	 * from the given Reader instance to an outputstream of a .java file.
	 *
	 * @param ctx The TranslationContext for this pass.
	 * @param r A Reader for the intermediate XML to translate.
	 *
	 * @exception ServletException Thrown when the XSL processing fails.
	 * @exception IOException Thrown in case of file errors.
	 */
	private void processPage(TranslationContext ctx, final Reader r)
		throws ServletException, IOException
	{
		OutputStream genJavaOut = null;
		try {
			XT xslProc = getLanguageProcessor(ctx);
			genJavaOut = new FileOutputStream(ctx.getPathToJavaFile(outputDir));
	
			// do the xml->java part of our translation, jsp->xml->java
			if (logger.isDebugEnabled()) {
				logger.logDebug(RB.getString(this, "JSPServlet.Running",
					"XSL processor", ctx.getPathToXMLFile(outputDir)));
			}
			InputSource is = new InputSource(r);
			is.setSystemId(ctx.getServletPath());			// for InputSource.resolve()
			// make the TranslationContext available to the XTHelper
			XTHelper.setTranslationContext(ctx);
			xslProc.process(is, genJavaOut, ctx);
			XTHelper.setTranslationContext(null);
		} catch (SAXException e) {
			throw new ServletException(
			  RB.getString(this, "JSPServlet.XTException", e.getMessage()), e);
		} finally {
			if (genJavaOut != null)
				genJavaOut.close();
		}
	}
	
	/**
	 * Takes the provided .java file and turns it into a .class file.
	 *
	 * @param ctx The TranslationContext for this pass.
	 *
	 * @exception ServletException Thrown when the compilation fails.
	 * @exception IOException Thrown in case of file errors.
	 */
	private void compilePage(TranslationContext ctx)
		throws ServletException, IOException
	{
		File f = new File(outputDir, ctx.getClassName());
		try {
			// Any stale class is removed first, so a failed compile cannot leave an old class that
			// looks current.
			if (f.exists()) f.delete();
			
			// compile the generated source into the output directory
			if (logger.isDebugEnabled()) {
				logger.logDebug(RB.getString(this, "JSPServlet.Running",
					"compiler", ctx.getPathToJavaFile(outputDir)));
			}
			javaCompiler.compile(ctx.getPathToJavaFile(outputDir), outputDir);
		} catch (CompilationFailedException e) {
			if (f.exists()) f.delete();
		    throw new ServletException(
		      RB.getString(this, "JSPServlet.CompilerException",
			  processCompileErrors(e, ctx)), e
			);
		}
	}

	/**
	 * Finds the appropriate language processor.
	 *
	 * @param ctx The TranslationContext to use for this request.
	 */
	private synchronized XT getLanguageProcessor(TranslationContext ctx)
		throws SAXException, IOException,ServletException
	{
		// Processors are cached per language.
		XT xslProc = (XT)xslProcessors.get(ctx.getLanguage());
		if (xslProc == null) {
			URL xsl =
				ClassLoader.getSystemResource(STYLESHEET_PREFIX +
					ctx.getLanguage() + ".xsl");
			if (xsl == null) {
				// A language without a bundled jsp-<language>.xsl stylesheet cannot be translated
				// at all.
				throw new ServletException(
					RB.getString(this, "JSPServlet.NoStyleSheet", ctx.getLanguage()));
			}
			xslProc = new XT(new InputSource(xsl.toString()));
			xslProcessors.put(ctx.getLanguage(), xslProc);
		}
		return xslProc;
	}

	private String processCompileErrors(CompilationFailedException e,
		TranslationContext ctx)
	{
		Enumeration errors = e.getErrors();
		// When the compiler reports no structured errors, the message holds no detail.
		if (errors == null || !errors.hasMoreElements()) return "";
		
		JSPLineNumberTable lineTable = ctx.getLineNumberTable();
		StringBuffer errText = new StringBuffer();
		int errorsFound = 0;
		while (errors.hasMoreElements()) {
			CompilerError error = (CompilerError)errors.nextElement();
			
			// filter out errors in parts of class not related to JSP
			if (lineTable.getSourceLine(error.getLineNumber()) == -1)
				continue;
			
			errorsFound++;
			// Each entry reads as "file:line:message", mapped back to the JSP source, with CRLF
			// line endings.
			errText.append(lineTable.getSourceFile(error.getLineNumber()));
			errText.append(":");
			errText.append(lineTable.getSourceLine(error.getLineNumber()));
			errText.append(":");
			errText.append(error.getErrorMessage());
			errText.append("\r\n");
		}

		if (errorsFound > 0) {
			StringBuffer finalBuffer =
				new StringBuffer("Found ").append(errorsFound).
				append(" errors in JSP file:\r\n");
			
			// The header is added only when at least one error mapped; otherwise the result is an
			// empty string.
			errText.insert(0, finalBuffer);
		}
			
		return errText.toString();
	}
	
	/**
	 * Reverses path elements.
	 * e.g. c:/a/b/c => /c/b/a/c:
	 * @return String that is the reversed representation of the input.
	 */
	private String reversePathElements(String path)
	{
		// Empty segments are dropped, so "//a" and "/a" reverse to the same result.
		StringTokenizer st = new StringTokenizer(path, "/");
		StringBuffer reversed = new StringBuffer(path.length());
		
		while (st.hasMoreElements()) {
			reversed.insert(0, st.nextToken());
			reversed.insert(0, '/');
		}
		return reversed.toString();
	}

	// this is to ensure that the path the user requests is EXACTLY what
	// the translator has put it in memory as.  This could happen on a
	// web server that is case insensitive (win nt iis) and a case
	// insensitive OS (win98) when files are copied from one location
	// to another (which typically NEVER preserves the case) and then
	// the website is run from the new location.
	// If we can compare the current servlet path with the correct one,
	// and the correct one doesn't have caps but the current one does, ohOh!
	private void checkServletPath(final String servletPath) 
		throws ServletException
	{
		// ignore these directories
		if (servletPath.toUpperCase().startsWith("/WEB-INF/") ||
			servletPath.toUpperCase().startsWith("/META-INF/"))
		{
			throw new JRunServletException(
				RB.getString(this, "JSPServlet.Forbidden", servletPath),
				HttpServletResponse.SC_FORBIDDEN);
		}
		
		// The case check runs only on Windows-style file systems, where a request in the wrong
		// case can still find the file.
		if (File.separatorChar == '\\') {			
			// Both paths are reversed so the walk starts at the file name and stops where the URI
			// ends, ignoring the real path's root prefix.
			String cp = reversePathElements(context.getRealPath(servletPath).replace('\\', '/'));
			String sp = reversePathElements(servletPath);
			StringTokenizer spST = new StringTokenizer(cp, "/");
			StringTokenizer reqST = new StringTokenizer(sp, "/");
	
			// compare the path elements, starting from the file name
			while (spST.hasMoreTokens() && reqST.hasMoreTokens()) {
				String req = reqST.nextToken();
				String sps = spST.nextToken();
				// tokens equal?
				if (!req.equalsIgnoreCase(sps)) break;
				// have difference?
				if (!req.equals(sps)) {
					throw new JRunServletException(
						RB.getString(this, "JSPServlet.WrongCase", servletPath, req, sps),
						HttpServletResponse.SC_NOT_FOUND);
				}
			}
		}
	}	// checkServletPath
	
	/**
	 * This main method is used to batch translate/compile jsps.
	 */
	public static void main(String [] args)
		throws Exception
	{
		// The output directory and document root both default to the working directory.
		String outDir = System.getProperty("user.dir");
		if (outDir == null) outDir = ".";
		outDir = Utils.getCanonicalPath(outDir);

		String docRoot = System.getProperty("user.dir");
		if (docRoot == null) docRoot = ".";
		docRoot = Utils.getCanonicalPath(docRoot);
		
		String compiler = null;
		boolean debug = false;
		boolean verbose = false;
		boolean onlyCompileNewer = false;
		Vector pathsToFile = new Vector();
		boolean didWildCardExpansion = false;
		
		for (int argi = 0; argi < args.length; argi++) {
			if (args[argi].equals("-h")) {
				usage();
			} else if (args[argi].equals("-d")) {
				// Option values are read with ++argi; an option given last with no value throws
				// ArrayIndexOutOfBoundsException.
				outDir = Utils.getCanonicalPath(args[++argi]);
			} else if (args[argi].equals("-docroot")) {
				docRoot = Utils.getCanonicalPath(args[++argi]);
			} else if (args[argi].equals("-compiler")) {
				compiler = args[++argi];
			} else if (args[argi].equals("-g")) {
				verbose = debug = true;
			} else if (args[argi].equals("-v")) {
				verbose = true;
			} else if (args[argi].equals("-n")) {
				onlyCompileNewer = true;
			} else {
				String uri = args[argi].replace('/', File.separatorChar);
				// An argument containing "*" is expanded against docRoot; a pattern that matches
				// nothing still counts as a uri given.
				if (args[argi].indexOf("*") != -1) {
					uri = docRoot + File.separatorChar + uri;
					SuffixFilter.expandSuffixWildCard(uri, pathsToFile);
					didWildCardExpansion = true;
				} else {
					// the uri starts with a separator: "/x.jsp" under docRoot is docRoot/x.jsp
					pathsToFile.addElement(
						new File(docRoot + File.separatorChar + uri).getPath());
				}
			}
		}

		JSPServlet js = new JSPServlet(compiler, outDir);
		// Logger debug drives the XML dump and progress messages in createServlet.
		js.logger.setDebugEnabled(debug);

		// ensure the user passed us args
		if (pathsToFile.size() == 0 && !didWildCardExpansion) {
			System.err.println(RB.getString(js, MISSING_ARG, "uri"));
			usage();
		}

		JSPCServletContext ctx = new JSPCServletContext(docRoot);
		boolean hadErrors = false;
		// translate/compile
		try {
			for (Enumeration e = pathsToFile.elements();
				e.hasMoreElements();)
			{
				String absolutePathToFile = (String)e.nextElement();
				File tmp = new File(absolutePathToFile);
				if (verbose) System.err.println("Translating: " + absolutePathToFile);
				// Assumes each path begins with docRoot, which holds because every entry was built
				// by prefixing docRoot.
				String uri = absolutePathToFile.substring(docRoot.length());
				uri = uri.replace('\\', '/');
				if (!tmp.exists()) {
					System.err.println(
						RB.getString(ctx, "JSPServlet.PageNotFound", absolutePathToFile));
					continue;
				}
				TranslationContext thisCtx =
					new TranslationContext(ctx, uri, null, outDir);
				// if we only want to translate the file if it is newer and we've
				// already translated/compiled it, see if we should translate/compile it.
				if (onlyCompileNewer) {
					File cls = new File(thisCtx.getPathToClassFile(outDir));
					// do we have a compiled class, and is it new?
					if (cls.exists() &&
						tmp.lastModified() < cls.lastModified())
					{
						if (verbose)
							System.err.println
								(RB.getString(ctx, "JSPServlet.Skipping", uri));
						continue;
					}
					
				}
					
				try {
					js.createServlet(thisCtx);
				}
				catch (ServletException e1) {
					hadErrors = true;
					System.err.println(e1);
					e1.printStackTrace();
					if (e1.getRootCause() != null) {
						System.err.println("ServletException root cause: " +
							e1.getRootCause());
						e1.getRootCause().printStackTrace();
					}
				}
			}
		} catch (Throwable t) {
			hadErrors = true;
			System.err.println(t);
			t.printStackTrace();			
		}
		// return 1 to the DOS prompt if we fail
		System.exit(hadErrors ? 1 : 0);
	}

	private static void usage() {
		System.err.println("Usage:");
		System.err.println("java JSPC [-g -v] ");
		System.err.println("          [-d dir]");
		System.err.println("          [-docroot dir]");
		System.err.println("          [-compiler compiler_spec]");
		System.err.println("          [uri]*");
		System.err.println("Required Arguments:");
		System.err.println("\t -d         - directory where .class files should go");
		System.err.println("\t -docroot   - base directory where jsp files are");
		System.err.println("\t uri        - uri as it would be typed into browser after host,");
		System.err.println("\t              can include multiple uris and include wildcards");
		System.err.println();
		System.err.println("Optional Arguments:");
		System.err.println("\t -h         - print out this message");
		System.err.println("\t -g         - turn on debugging (lots of output)");
		System.err.println("\t -v         - print out name of currently compiled page");
		System.err.println("\t -compiler  - quoted string with %c, %d and %f markers");
		System.err.println("\t -n         - only compile jsp that are newer than the .class file");
		System.err.println();
		System.err.println("Sample usage:");
		System.err.println("java JSPC -v -d WEB-INF/classes -docroot /home/httpd/html /*.jsp /store/*.jsp");
		System.err.println();
		System.err.println("Sample compiler specification:");
		System.err.println("javac -g -classpath %c -d %d %f");
		// usage always exits with status 1, even for -h.
		System.exit(1);
	}
}
