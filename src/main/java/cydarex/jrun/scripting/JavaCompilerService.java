package cydarex.jrun.scripting;

import cydarex.jrun.CompilationFailedException;
import cydarex.jrun.JavaCompiler;
import cydarex.jrun.LogManager;
import cydarex.jrun.Logger;
import cydarex.jrun.ServletService;
import cydarex.jrun.util.RB;
import cydarex.jrun.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import sun.tools.javac.Main;

/**
 * A Java compiler service implementation.
 */
public class JavaCompilerService extends ServletService implements JavaCompiler {
    
    /**
     * Defaults to using the built-in sun.tools.javac.Main.
     * Outside service is an attempted support for third-party compilers.
     */
    boolean                         internal = true;
    private String                  classpath;    
    private Logger                  logger;
    private String                  outCompiler;
    private REErrorMatcher          reErrorMatcher;
    
    public JavaCompilerService() {
    }
    
    /**
     * Chooses an external compiler unless outCompiler is null or empty; the classpath defaults to
     * boot plus system class paths.
     */
    public JavaCompilerService(String outCompiler) {
        this.setCompiler(outCompiler);
        this.setClasspath(getDefaultClasspath());
        logger = LogManager.getLogger();
    }

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // Even if "compiler" is null, we default to internal compiler
        setCompiler(config.getInitParameter("compiler"));
        setClasspath(config.getInitParameter("classpath"));
        // default to the boot and system class paths
        if (classpath == null) setClasspath(getDefaultClasspath());
        logger = LogManager.getLogger();
        if (logger.isDebugEnabled()) {
            logger.logDebug(new StringBuffer().append(getServletName()).append(" using classpath: ").append(classpath).toString());
        }
        String errorField = config.getInitParameter("error.regexp");
        if (errorField != null) {
            if (logger.isDebugEnabled()) {
                logger.logDebug(RB.getString(this, "JavaCompilerService.UsingRegexp", errorField));
            }
            // All three subexpression indexes are required once a regexp is given; a missing or
            // non-numeric value fails init with a ServletException.
            int errorLine = getIntProperty(config, "error.regexp.linesubexpr");
            int errorFile = getIntProperty(config, "error.regexp.filesubexpr");
            int errorMsg = getIntProperty(config, "error.regexp.errorsubexpr");
            reErrorMatcher = new REErrorMatcher(errorField, errorLine, errorFile, errorMsg);
        }
    }
    
    public String getServletInfo() {
        return "JRun JavaCompiler service.";
    }

    /**
     * Set the classpath
     */
    public void setClasspath(String classpath) {
        // Stored normalized: entries that do not exist are dropped and the rest canonicalized.
        this.classpath = cleanClasspath(classpath);
    }

    /**
     * Get the classpath
     */
    public String getClasspath() {
        return this.classpath;
    }
    
    /**
     * Compile the specified file.
     * @param javaPath Path to the Java source file.
     * @param outputPath Output class directory.
     * @throws IOException
     */
    public void compile(String javaPath, String outputPath)
            throws CompilationFailedException, IOException {
        StringBuffer errorBuf = new StringBuffer();
        // The output directory is appended to the classpath so classes already compiled there
        // resolve during this compile.
        String[] args = {
            "-classpath",
            this.classpath + java.lang.System.getProperty("path.separator") + outputPath,
            "-nowarn",
            "-d",
            outputPath,
            javaPath
        };
        if (logger.isDebugEnabled()) {
            logger.logDebug(RB.getString(this, "JavaCompilerService.CompilerArgs", StringUtils.arrayToString(args, ' ')));
        }
        boolean status = true;         
       if (internal) { 
           status = inProcessCompile(args, errorBuf);
        } 
        else 
            status = outProcessCompile(javaPath, outputPath, errorBuf);
        
        if (!status) { 
            if (logger.isErrorEnabled()) {
                logger.logError(RB.getString(this, "JavaCompilerService.CompilerError", errorBuf.toString()));
            }
      
            // Empty output with a failed status still fails, with a message naming the source
            // file.
            if (errorBuf.length() > 0) {
                // Parsed errors are attached only when a regexp was configured; findMatches may
                // still give null.
                if (reErrorMatcher != null)
                    throw new DefaultCFE(errorBuf.toString(), reErrorMatcher.findMatches(errorBuf.toString()));
                else
                    throw new DefaultCFE(errorBuf.toString());
            }
            else
                throw new DefaultCFE(RB.getString(this, "JavaCompilerService.SilentFailure", javaPath)); // no compiler errors, but no success
        } 
    }

    private String getDefaultClasspath() {
        String result;
        
        // Includes the boot class path when the JVM reports one so JDK classes resolve for the
        // compiler.
        result         = System.getProperty("sun.boot.class.path");
        if (result != null) 
            result         = new StringBuffer().append(result).append(File.pathSeparator).toString();
        else
            result         = "";
        return new StringBuffer().append(result).append(System.getProperty("java.class.path")).toString(); 
    }
    /**
     * use the internal sun.tools.javac.Main
     */
    private boolean inProcessCompile(String[] args, StringBuffer errorBuf) throws CompilationFailedException {
        Main compiler = 
            new Main(new StringBufferOutputStream(errorBuf), "javac");
        // Returns the compiler's success flag; diagnostics go into errorBuf.
        return compiler.compile(args);
    }
    
    /**
     * use the specified compiler executable
     */    
    private boolean outProcessCompile(String javaPath, String outputPath, StringBuffer errorBuf) throws IOException, CompilationFailedException{
        Runtime rt = Runtime.getRuntime();
        InputStream cmdIn;
        InputStream cmdErr;
        Process p;
        int status = -1;
        boolean done = false;
        String[] cmds = parseCompileArgs(javaPath, outputPath);
        // Set the CLASSPATH
        String[] env = new String[] {
            "CLASSPATH=" + this.classpath
        };
        // The child gets only CLASSPATH as environment, so other variables such as PATH are not
        // passed on.
        p = rt.exec(cmds, env);
        cmdIn = p.getInputStream();
        cmdErr = p.getErrorStream();
 
        // loop until we have stuff in our buffer or are done with the process
        while (cmdIn.available() == 0 && cmdErr.available() == 0 && !done) {
            try  {
                Thread.currentThread().sleep(100);
                // See if the process is done
                try {
                    status = p.exitValue();
                    done = true;
                }
                catch ( IllegalThreadStateException ex2 ) {
                    // ignore, it throws while the process is still running
                }
            }
            catch ( InterruptedException ex )
            {
                // See if the process is done
                try
                {
                    status = p.exitValue();
                    done = true;
                }
                catch ( IllegalThreadStateException ex2 )
                {
                    // ignore, it throws while the process is still running
                };
            }
            catch ( Throwable ex ) 
            { 
                // See if the process is done
                try {
                    status = p.exitValue();
                    done = true;
                }
                catch ( IllegalThreadStateException ex2 ) {
                    // ignore, it throws while the process is still running
                };

                // Rethrows any other failure after recording the exit status.
                throw ex;
           }
        }

        // we are either done or have stuff in the buffer..
        // read both streams fully, the error stream on its own thread
        final InputStream errStream = cmdErr;
        final StringBuffer errText = new StringBuffer();
        Thread errReader = new Thread() {
            public void run() {
                try {
                    readAll(errStream, errText);
                } catch (IOException e) {
                    // ignore, whatever was read is kept
                }
            }
        };
        errReader.start();
        readAll(cmdIn, errorBuf);
        try {
            errReader.join();
            // Waits so the process finishes before the result is reported.
            status = p.waitFor();
        } catch (InterruptedException e) {
            throw new IOException(e.getMessage());
        }
        errorBuf.append(errText.toString());
        return status == 0;
    
    }


    private static void readAll(InputStream s, StringBuffer buffer) throws IOException {
        BufferedReader stream = new BufferedReader(new InputStreamReader(s));
        String line;
        while ((line = stream.readLine()) != null) {
            buffer.append(line).append("\n");
        }
    }

    /**
     * Parse command args.
     */
    private String[] parseCompileArgs(String javaPath, String outputPath) {
        // Quotes substituted paths except on Unix-style separators, guarding paths with spaces.
        String quote = "\"";
        if (File.separator.equals("/")) quote = "";
        Vector vectStr = new Vector();
        // The compiler string is split on spaces, so the executable path itself cannot contain
        // spaces.
        StringTokenizer st = new StringTokenizer(outCompiler, " ", false);
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.startsWith("%")) {
                // Interpret next character as command token
                char c = token.charAt(1);
                switch (c) {
                case 'c':
                case 'C':
                    String clsPath = token.substring(2);
                    // "%c" appends the remaining text straight onto the classpath, e.g.
                    // "%c:extra.jar" gives the classpath followed by ":extra.jar".
                    token = new StringBuffer().append(quote).append(this.classpath + clsPath).append(quote).toString();
                    break;
                case 'd':
                case 'D':
                    token = new StringBuffer().append(quote).append(outputPath).append(quote).toString();
                    break;
                case 'f':
                case 'F':
                    token = new StringBuffer().append(quote).append(javaPath).append(quote).toString();
                    break;
                default:
                    token = null;
                }
            }
            if (token != null) vectStr.addElement(token);
        }
        String[] cmds = new String[vectStr.size()];
        for (int i = 0; i < cmds.length; i++)
            cmds[i] = (String)vectStr.elementAt(i);
        return cmds;
    }

    /**
     * Set the compiler.
     */
    private void setCompiler(String compiler) {
        if (compiler == null || compiler.equals("")) {
            this.internal = true;
        } else {
            this.outCompiler = compiler;
            this.internal = false;
        }
    }
    
    /**
     * Normalize the path strings to OS-specific strings
     */
    private String cleanClasspath(String cp) {
        if (cp == null) return null;
        StringBuffer cpValid = new StringBuffer();
        if (File.pathSeparatorChar == ':')
            cp = cp.replace(';', ':');
        StringTokenizer st = new StringTokenizer(cp.trim(), File.pathSeparator);
        while (st.hasMoreTokens()) {
            File file = new File(st.nextToken());
            String canonPath = null;
            // if the file doesn't exist, skip it..
            if(!file.exists()) continue;
            try {
                canonPath = file.getCanonicalPath();
            }
            catch (IOException e) {
                // Falls back to the given path when canonicalizing fails, keeping the entry.
                canonPath = file.getPath();
            }
            // the separator goes before each kept entry but the first, so no entry is empty
            if (cpValid.length() > 0) cpValid.append(File.pathSeparator);
            cpValid.append(canonPath);
        }

        return cpValid.toString();
    }
    
    private int getIntProperty(ServletConfig config, String param) throws ServletException {
        try {
            // A missing parameter gives a NumberFormatException from Integer.valueOf, reported as
            // an invalid value.
            return Integer.valueOf(config.getInitParameter(param)).intValue();
        } catch (NumberFormatException e) {
            throw new ServletException(new StringBuffer().append("Invalid value for property: ").append(param).toString(), e);
        }
    }
}
