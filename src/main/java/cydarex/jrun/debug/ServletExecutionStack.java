package cydarex.jrun.debug;

import cydarex.jrun.Logger;
import cydarex.jrun.NameSpace;
import cydarex.jrun.util.HashtableNS;
import cydarex.jrun.util.RB;

import java.util.Enumeration;
import java.util.Stack;

/**
 * The ServletExecutionStack is a special type of NameSpace that represents the
 * current thread execution stack.
 *
 * Each item on thread execution stack is a ServletFrame of an executing servlet.
 *
 */
public class ServletExecutionStack implements NameSpace {

    /**
     * Key under which a thread's NameSpace holds its stack.
     */
    public final static String ATTRIBUTE = "cydarex.jrun.servlet.ServletExecutionStack";

    Stack stack;
    Logger logger;

    /**
     * Creates a new instance of <code>ServletExecutionStack</code>.
     */
    ServletExecutionStack( ) /* package level access intended */ {
        this.logger = logger;
        stack = new Stack();
    }

    /**
     * Get current set of stack frames.
     *
     * Note: The frames need to be synchronized here because the number of frames
     * could change while this method is running.
     *
     * @return The set of frames that are currently active. The order of the
     * elements returned is such that the newest frame in the set is the leading
     * element in the set of frames.
     */
    public synchronized ServletFrame[] getFrames() {
        // Newest first: after pushes of a, b and c the result is [c, b, a].
        ServletFrame[] frames = new ServletFrame[stack.size()];
        for (int i=0; i<frames.length; i++)
            frames[i] = (ServletFrame)stack.elementAt(frames.length-i-1);
        return frames;
    }

    /**
     * Push a new frame onto the stack.
     *
     * @param frame The frame to push.
     *
     */
    public synchronized void pushFrame( ServletFrame frame ) {
        // Frames are named "<depth>-<servlet name>", with the depth taken before the push. The
        // first frame of servlet "a" is "0-a" and a nested "b" is "1-b". popFrame rebuilds the
        // same name from the size after its pop. The frame must already be initialised, or
        // getServletName throws.
        String name = new Integer(stack.size()).toString() + "-"
                + frame.getServletName();
        stack.push(frame);
        naming.bindName( name, frame );
    }

    /**
     * Pop a frame off the stack.
     */
    public synchronized ServletFrame popFrame() {
        // pop the frame
        ServletFrame frame = (ServletFrame)stack.pop();
        // compute what its name was
        String name = new Integer(stack.size()).toString() + "-"
                + frame.getServletName();
        // remove it from the named list
        naming.unbindName(name);
        return frame;
    }

    /*
     * Get the specified frame relative to the current top of stack.
     */
    public synchronized ServletFrame getFrame(int index) {
        // Index 0 is the top frame; an index at or beyond the depth throws.
        return (ServletFrame)stack.elementAt(stack.size()-index-1);
    }

    /**
     * This is where naming delegate lives.
     */
    private NameSpace naming = new HashtableNS();

    /*
     * ################   Naming related methods below this line.
     */
    public void bindName( String name, Object obj ) {
        // The name table changes only through pushFrame and popFrame, so outside binding is
        // refused.
        throw new IllegalStateException(RB.getString(this, "ServletExecutionStack.NoBinding"));
    }

    public void unbindName( String name) {
        throw new IllegalStateException(RB.getString(this, "ServletExecutionStack.NoUnbinding"));
    }

    public void rebindName( String name, Object obj ) {
        throw new IllegalStateException(RB.getString(this, "ServletExecutionStack.NoRebinding"));
    }

    public Object resolveName(String name) {
        return naming.resolveName(name);
    }

    public int getNameCount() {
        return naming.getNameCount();
    }

    public Enumeration getNames() {
        return naming.getNames();
    }

    public boolean containsName(String name) {
        return naming.containsName(name);
    }
}
