package cydarex.jrun.jsp;

import cydarex.jrun.servlet.JRunPrintWriter;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * The body content of a tag: an unbounded in-memory buffer in front of the
 * enclosing writer.  JRunPageContext reuses bodies: reset() empties one for
 * the next tag and pushBody() returns the (cached) body nested in this one.
 */
public class JRunBodyContent extends BodyContent {
    /**
     * Starts at 512 characters and grows without limit.
     */
    private CharArrayWriter buffer = new CharArrayWriter(512);
    /**
     * pushBody hands back this same child every time; nothing here empties it.
     */
    private JRunBodyContent child;

    public JRunBodyContent(JspWriter enclosing) {
        super(enclosing);
    }

    /**
     * Empties the buffer so the body can be used again.
     */
    public void reset() {
        // Only this body's buffer is emptied; the cached child keeps its content.
        buffer.reset();
    }

    /**
     * Returns the body whose enclosing writer is this one, creating it once.
     */
    public JRunBodyContent pushBody() {
        if (child == null)
            child = new JRunBodyContent(this);
        return child;
    }

    // BodyContent

    public Reader getReader() {
        // The reader works on a copy taken now; later writes are not seen.
        return new CharArrayReader(buffer.toCharArray());
    }

    public String getString() {
        return buffer.toString();
    }

    public void writeOut(Writer out) throws IOException {
        // The buffer keeps its content after writing it out.
        buffer.writeTo(out);
    }

    // JspWriter

    public void write(char[] cbuf, int off, int len) {
        buffer.write(cbuf, off, len);
    }

    public void write(String s, int off, int len) {
        buffer.write(s, off, len);
    }

    public void write(int c) {
        buffer.write(c);
    }

    public void clear() {
        // Nothing is ever passed to the enclosing writer before writeOut, so clearing never fails.
        buffer.reset();
    }

    public void clearBuffer() {
        buffer.reset();
    }

    /**
     * Nothing to release; the buffer stays readable.
     */
    public void close() {
    }

    /**
     * The buffer is unbounded, so there is no fixed space left.
     */
    public int getRemaining() {
        // Reports 0 because the buffer has no fixed size.
        return 0;
    }

    public void newLine() {
        // The newline is the same one JRunPrintWriter writes.
        write(JRunPrintWriter.NEWLINE, 0, JRunPrintWriter.NEWLINE.length);
    }

    public void print(String s) {
        // A null string prints as "null", as with PrintWriter.
        if (s == null)
            s = "null";
        write(s, 0, s.length());
    }

    public void print(boolean b) {
        print(String.valueOf(b));
    }

    public void print(char c) {
        write(c);
    }

    public void print(int i) {
        print(String.valueOf(i));
    }

    public void print(long l) {
        print(String.valueOf(l));
    }

    public void print(float f) {
        print(String.valueOf(f));
    }

    public void print(double d) {
        print(String.valueOf(d));
    }

    public void print(char[] s) {
        write(s, 0, s.length);
    }

    public void print(Object obj) {
        print(String.valueOf(obj));
    }

    public void println() {
        newLine();
    }

    public void println(String s) {
        print(s);
        newLine();
    }

    public void println(boolean b) {
        print(b);
        newLine();
    }

    public void println(char c) {
        print(c);
        newLine();
    }

    public void println(int i) {
        print(i);
        newLine();
    }

    public void println(long l) {
        print(l);
        newLine();
    }

    public void println(float f) {
        print(f);
        newLine();
    }

    public void println(double d) {
        print(d);
        newLine();
    }

    public void println(char[] s) {
        print(s);
        newLine();
    }

    public void println(Object obj) {
        print(obj);
        newLine();
    }
}
