package sun.tools.javac;

import java.io.IOException;
import java.io.OutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Stand-in for the in-process compiler class of old JDKs, which current JDKs
 * no longer have.  It keeps the two members JavaCompilerService calls and
 * hands the work to the JDK's compiler (javax.tools).
 */
public class Main {
    private OutputStream out;
    private String program;

    /**
     * @param out receives the compiler's diagnostics
     * @param program the name used in this class's own messages
     */
    public Main(OutputStream out, String program) {
        this.out = out;
        this.program = program;
    }

    /**
     * Compiles with javac-style arguments.
     *
     * @return true if the compilation succeeded
     */
    public boolean compile(String[] argv) {
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // Unlike the old class, which was itself the compiler, this stub may find no compiler and
        // fail.
        if (javac == null) {
            try {
                out.write((program + ": no Java compiler in this runtime\n").getBytes());
                out.flush();
            } catch (IOException e) {
            }
            return false;
        }
        return javac.run(null, out, out, argv) == 0;
    }
}
