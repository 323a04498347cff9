/*
 * Adapts a ServletBAOS to the Writer API, passing every write, flush and close straight to that
 * buffer stream, which also serves as the lock.
 */
package cydarex.jrun.servlet;

import java.io.IOException;
import java.io.Writer;

class JRunWriter extends Writer {
    protected ServletBAOS bufStream;
    
    /**
     * Uses the ServletBAOS as the lock object rather than the Writer itself.
     */
    public JRunWriter(ServletBAOS out) {
	super(out);
	bufStream = out;
    }

    public void close() throws IOException {
	bufStream.close();
    }

    public void flush() throws IOException {
	bufStream.flush();
    }

    /**
     * Writer's remaining write methods reach the buffer through these overrides.
     */
    public void write(String s, int off, int len) throws IOException {
	bufStream.write(s, off, len);
    }

    public void write(int c) throws IOException {
	bufStream.write(c);
    }

    public void write(char[] buf, int off, int len) throws IOException {
	bufStream.write(buf, off, len);
    }

}
