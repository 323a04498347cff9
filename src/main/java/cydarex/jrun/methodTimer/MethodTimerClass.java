package cydarex.jrun.methodTimer;

import cydarex.jrun.interceptor.FilterList;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Plain holder for the settings of one profiled class; fields are read and written directly.
 */
class MethodTimerClass {

    //
    // Details about a class
    //
    public String className;           //full name of class whose methods are to be profiled
    public FilterList methodList;      //methods that you care about within className
    public FilterList calls;           //class names that you are interested in within those methods (aka builtin calls)
    public Hashtable methodOverrides; //per-method settings (MethodTimerClassMethod values)
    public boolean subclasses;        //whether to apply data to subclasses too


    public String toString() {
        String out = ("class="+className+" methods="+methodList+" calls="+calls+" subclasses="+subclasses);
        // Overrides are printed in Hashtable order, which is unspecified.
        if (methodOverrides!=null) {
            String sub = out + " overrides=";
            Enumeration e = methodOverrides.elements();
            while (e.hasMoreElements()) {
                sub = sub + (e.nextElement() + " ");
            }
            return sub;
        }
        return out;
    }
}
