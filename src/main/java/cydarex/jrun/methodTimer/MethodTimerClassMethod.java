package cydarex.jrun.methodTimer;

import cydarex.jrun.interceptor.FilterList;

/**
 * Holder for one method's override settings within a MethodTimerClass.
 */
class MethodTimerClassMethod {
    //
    // Details about a class+method combination
    //
    public String methodName;        //name of the method, optionally including method signature
    public FilterList calls;         //class names that you are interested in within those methods (aka builtin calls)

    public String toString() {
        String sub = "[" + methodName + " calls=" + calls + "]";
        return sub;
    }
}
