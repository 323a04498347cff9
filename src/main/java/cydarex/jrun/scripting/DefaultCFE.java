/*
 * Reports a failed compilation. Its message is a CRLF, then a localized header found through RB
 * with this class as key, then the caller's text. The second constructor also keeps the compiler
 * errors, which getErrors hands out as an Enumeration.
 */
package cydarex.jrun.scripting;

import cydarex.jrun.CompilationFailedException;
import cydarex.jrun.CompilerError;
import cydarex.jrun.util.ObjectArrayEnumeration;
import cydarex.jrun.util.RB;

import java.util.Enumeration;

final class DefaultCFE extends CompilationFailedException {

    private CompilerError[] errors;
    // Cached class object used as the resource bundle key for RB.getString()
     static Class defaultCfeClass;    
    
    public DefaultCFE(String msg) {
        // The class is looked up by name only on the first construction; later constructions reuse
        // the static field.
        super(new StringBuffer().append("\r\n").append(RB.getString((defaultCfeClass == null ? defaultCfeClass = classForName("cydarex.jrun.scripting.DefaultCFE") : defaultCfeClass) , "DefaultCFE.CompilerErrors")).append(msg).toString());
    }
    
    public DefaultCFE(String msg, CompilerError[] errors) {
        this(msg);
        this.errors = errors;
    }

    public Enumeration getErrors() {
        return new ObjectArrayEnumeration(errors);
    }
    
    // Loads a class by name, rethrowing a missing class as NoClassDefFoundError
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch(ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }    

}
