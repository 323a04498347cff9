package cydarex.jrun.servlet;

import cydarex.jrun.util.RB;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

/**
 * The ServletOutputStream subclass that writes response content through a ServletBAOS.
 *
 * @see javax.servlet.ServletOutputStream
 */
public class JRunOutputStream extends ServletOutputStream
{
    /**
     * Set by close and cleared only by reset; while set, writes and flush throw an IOException and
     * close does nothing.
     */
    boolean closed;
    ServletBAOS bufStream;

    /**
     * Construct a JRunOutputStream.
     *
     */
    public JRunOutputStream(ServletBAOS bufStream)
    {
	this.bufStream = bufStream;

	closed = false;
    }

    /**
     * Resets the closed state of the stream.
     *
     */
    public void reset() {
	closed = false;
    }

    void alreadyClosed() throws IOException {

	throw new IOException( RB.getString(this, "JRunOutputStream.ResponseClosed"));
    }

    /**
     * Commits and flushes the underlying buffer stream.
     */
    public void flush() throws IOException {
	if(closed) alreadyClosed();
	// Commits the buffered content before flushing it to the client.
	bufStream.commit().flush();
    }

    /**
     * Closes the output stream to the client.
     *
     * @see javax.servlet.ServletOutputStream
     */
    public void close() throws IOException {
	if(closed) return;
	bufStream.close();
	closed = true;	
    }

    /**
     * Writes the specified byte to the client.
     *
     * @see javax.servlet.ServletOutputStream
     * @see java.io.OutputStream
     */
    public void write(int b) throws IOException {

	if(closed) alreadyClosed();
	// The commit argument is the number of bytes about to be written, so the buffer can make room
	// before the write.
	bufStream.commit( 1 ).write( b );
    }

    /**
     * Writes the indicated bytes to the client.
     *
     * @see javax.servlet.ServletOutputStream
     * @see java.io.OutputStream
     */
    public void write(byte[] b, int off, int len) throws IOException {

	if(closed) alreadyClosed();
	bufStream.commit( len ).write( b, off, len );
    }

    private final String NULL_STRING = "null";

    /**
     * Writes the given string to the client.
     *
     * @see javax.servlet.ServletOutputStream
     */
    public void print(String s) throws IOException {

	if(closed) alreadyClosed();
	// A null string is printed as the text "null", as PrintStream does.
	String str = (s != null ? s : NULL_STRING);
	bufStream.write( str, 0, str.length() );
	// The string is written first, and commit(0) then handles any content now in the buffer.
	bufStream.commit(0);
    }

    private static final byte[] NEWLINE = { '\r', '\n' };

    /**
     * Same as print(String), but appends a CRLF newline ("\r\n") to the output
     *
     * @see ServletOutputStream#println(String)
     */
    public void println(String s) throws IOException {

	if(closed) alreadyClosed();
	// The lock keeps the text and its CRLF together when threads share the stream.
	synchronized(bufStream) {
	  String str = (s != null ? s : NULL_STRING);
	  bufStream.write( str, 0, str.length() );
	  // Reserves room for the two CRLF bytes before writing them.
	  bufStream.commit(2).write(NEWLINE);
	}
    }

    public void println() throws IOException {
	println("");
    }
    public void println(char c) throws IOException {
	println(String.valueOf(c));
    }
    public void println(byte b) throws IOException {
	println(String.valueOf(b));
    }
    public void println(short s) throws IOException {
	println(String.valueOf(s));
    }
    public void println(int i) throws IOException {
	println(String.valueOf(i));
    }
    public void println(long l) throws IOException {
	println(String.valueOf(l));
    }
    public void println(float f) throws IOException {
	println(String.valueOf(f));
    }
    public void println(double f) throws IOException {
	println(String.valueOf(f));
    }
}
