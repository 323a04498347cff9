/*
 * Implements JspWriter by forwarding all output to the response's writer, which must be a
 * JRunPrintWriter. Every print and write overload turns its argument into a String and ends in
 * print(String), which enforces the no-autoflush limit and then calls writeEx; println overloads
 * add JRunPrintWriter.NEWLINE through newLine. Flushing, clearing, closing and remaining-space
 * queries are delegated to the JRunPrintWriter, and the buffer size is applied to the response.
 */
package cydarex.jrun.jsp;

import cydarex.jrun.servlet.JRunPrintWriter;
import cydarex.jrun.util.RB;

import java.io.IOException;

import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspWriter;

public class JRunJspWriter extends JspWriter {
    private final static String CLEAR_AFTER_FLUSH = "JRunJspWriter.ClearAfterFlush";
    private ServletResponse response;
    private JRunPrintWriter jrunPrintWriter;

    protected JRunJspWriter(ServletResponse response, int bufferSize, boolean autoFlush) throws IOException {
        super(bufferSize, autoFlush);
        init(response, bufferSize, autoFlush);
    }

    /**
     * Sets the inherited bufferSize and autoFlush fields and takes the response's writer, which
     * must be a JRunPrintWriter or the cast fails; bufferSize is also applied to the response.
     */
    void init(ServletResponse response, int bufferSize, boolean autoFlush) throws IOException {
        super.bufferSize = bufferSize;
        super.autoFlush = autoFlush;

        this.response = response;
        this.jrunPrintWriter = (JRunPrintWriter) response.getWriter();
        response.setBufferSize(bufferSize);
    }

    /**
     * Refuses to discard output once the response is committed, unlike clearBuffer, which clears
     * without that check.
     */
    public void clear() throws IOException {
        if (response.isCommitted()) {
            throw new IOException(RB.getString(this, CLEAR_AFTER_FLUSH));
        }

        clearBuffer();
    }

    public void clearBuffer() {
        jrunPrintWriter.clear();
    }

    public void flush() throws IOException {
        jrunPrintWriter.flush();
    }

    public void close() throws IOException {
        jrunPrintWriter.close();
    }

    /**
     * Returns -1 when no JRunPrintWriter is set.
     */
    public int getRemaining() {
        if (jrunPrintWriter == null) {
            return -1;
        } else {
            // the JRunPrintWriter knows how much buffer
            // it has left
            return jrunPrintWriter.getRemaining();
        }
    }

    public void print(String s) throws IOException {
        if (s == null) {
            s = "null";
        }

        // Without autoFlush, text longer than the remaining buffer throws instead of being
        // written: with 10 chars left, a 12-char string fails. With autoFlush the text goes
        // straight to writeEx.
        if (!autoFlush && getRemaining() < s.length()) {
            throw new IOException(RB.getString(this, response.getLocale(), "JRunJspWriter.AutoFlushError"));
        }

        jrunPrintWriter.writeEx(s, 0, s.length());
    }

    public void print(boolean b) throws IOException {
        print(String.valueOf(b));
    }

    public void print(char c) throws IOException {
        print(String.valueOf(c));
    }

    public void print(int i) throws IOException {
        print(String.valueOf(i));
    }

    public void print(long l) throws IOException {
        print(String.valueOf(l));
    }

    public void print(float f) throws IOException {
        print(String.valueOf(f));
    }

    public void print(double d) throws IOException {
        print(String.valueOf(d));
    }

    public void print(char[] ac) throws IOException {
        print(String.copyValueOf(ac));
    }

    public void print(Object obj) throws IOException {
        print((obj == null) ? "null" : obj.toString());
    }

    public void newLine() throws IOException {
        print(JRunPrintWriter.NEWLINE);
    }

    public void println() throws IOException {
        newLine();
    }

    public void println(boolean b) throws IOException {
        // Holding lock keeps the value and its newline together against other callers that also
        // hold this lock.
        synchronized (lock) {
            print(b);
            newLine();
        }
    }

    public void println(char c) throws IOException {
        synchronized (lock) {
            print(c);
            newLine();
        }
    }

    public void println(int i) throws IOException {
        synchronized (lock) {
            print(i);
            newLine();
        }
    }

    public void println(long l) throws IOException {
        synchronized (lock) {
            print(l);
            newLine();
        }
    }

    public void println(float f) throws IOException {
        synchronized (lock) {
            print(f);
            newLine();
        }
    }

    public void println(double d) throws IOException {
        synchronized (lock) {
            print(d);
            newLine();
        }
    }

    public void println(char[] ac) throws IOException {
        synchronized (lock) {
            print(ac);
            newLine();
        }
    }

    public void println(String s) throws IOException {
        synchronized (lock) {
            print(s);
            newLine();
        }
    }

    public void println(Object obj) throws IOException {
        synchronized (lock) {
            print(obj);
            newLine();
        }
    }

    public void write(char[] ac) throws IOException {
        print(ac);
    }

    public void write(int c) throws IOException {
        // The int is narrowed to char, so only its low 16 bits are written.
        write(new char[]{(char) c});
    }

    public void write(String str) throws IOException {
        print(str);
    }

    public void write(char[] ac, int off, int len) throws IOException {
        // Only the len chars starting at off are copied and printed.
        print(String.copyValueOf(ac, off, len));
    }
}
