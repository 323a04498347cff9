package cydarex.jrun.servlet;

import cydarex.jrun.util.RB;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * The PrintWriter subclass that writes response content through a Writer backed by a ServletBAOS.
 */
public class JRunPrintWriter extends PrintWriter {

  public static final char[] NEWLINE = new char[]{'\r','\n'};

  protected Writer outWriter;
  protected ServletBAOS bufStream;
  protected boolean closed;
  protected boolean trouble;

  /**
   * Construct a JRunPrintWriter.
   *
   */
  public JRunPrintWriter(Writer out, ServletBAOS bufStream) {

    // Autoflush is off; every write below flushes and commits by hand.
    super(out, false);

    // Locking on the buffer stream makes this writer and a JRunOutputStream on the same buffer use
    // one monitor.
    this.lock = bufStream;
    this.outWriter = out;
    this.bufStream = bufStream;

    reset();
  }

  /**
   * Reset the PrintWriter.  This does /not/ do anything to the ServletBAOS
   *
   */
  void reset() {
    closed = false;
    trouble = false;
  }

  void alreadyClosed() throws IOException {
    throw new IOException( RB.getString(this, "JRunOutputStream.ResponseClosed"));
  }

  /**
   * Swaps the writer used for flushing and returns the previous one; the PrintWriter's own out
   * field is not changed.
   */
  Writer exchangeWriter(Writer nw) {

    Writer ow = outWriter;
    outWriter = nw;
    return ow;
  }

  public void flushEx() throws IOException {
    if(closed) alreadyClosed();
    // Flush the underlying writer, then the ServletBAOS
    outWriter.flush();
    bufStream.commit().flush();
  }

  public void closeEx() throws IOException
  {
    if(closed) return;
    // Flush the underlying writer, then close the ServletBAOS
    outWriter.flush();
    bufStream.close();
    closed = true;
  }

  void writeBufferEx() throws IOException {

    if(closed) alreadyClosed();
    // Flush the underlying writer, then commit(0) the ServletBAOS
    outWriter.flush();
    bufStream.commit(0);
  }

  /**
   * Flushes the writer first so the count includes characters it still holds; flush errors are
   * ignored.
   */
  public int getRemaining()
  {
    try {
      outWriter.flush();
    }
    catch(IOException btw) {}

    return bufStream.getRemaining();
  }

  /**
   * Flushes the writer into the buffer and then discards everything buffered.
   */
  public void clear()
  {
    try {
      outWriter.flush();
    }
    catch(IOException btw) {}

    bufStream.reset();
  }

  /**
   * Flushes the underlying writer and commits and flushes the buffer stream.
   * Errors are ignored.
   */
  public void flush() {

    // Unlike write and close, a flush error does not set the error flag.
    try { flushEx(); } catch(IOException btw)
    {}
  }

  /**
   * Closes the output stream to the client.
   *
   * @see javax.servlet.ServletOutputStream
   */
  public void close()
  {
    // The PrintWriter contract forbids throwing, so failures only set the error flag, which
    // checkError reports.
    try { closeEx(); } catch(IOException btw) { setError(); }
  }

  /**
   * Writes the specified character to the client.  Errors set the error flag.
   *
   * @see java.io.Writer
   */
  public void write(int c)
  {
    try { writeEx(c); } catch(IOException btw) { setError(); }
  }

  public void writeEx(int c) throws IOException {

    if(closed) alreadyClosed();
    outWriter.write(c);
    // flush up to the underlying ServletBAOS
    outWriter.flush();
    bufStream.commit(0);
  }

  /**
   * Writes the indicated chars to the client.  Errors set the error flag.
   *
   * @see java.io.Writer
   */
  public void write(char[] c, int off, int len)
  {
    try { writeEx(c, off, len); } catch(IOException btw) { setError(); }
  }

  public void writeEx(char[] c, int off, int len) throws IOException {

    if(closed) alreadyClosed();
    outWriter.write(c, off, len);
    // flush up to the underlying ServletBAOS
    outWriter.flush();
    bufStream.commit(0);
  }

  /**
   * Writes the indicated string to the client.  Errors set the error flag.
   *
   * @see java.io.Writer
   */
  public void write(String s, int off, int len)
  {
    try { writeEx(s, off, len); } catch(IOException btw) { setError(); }
  }

  public void writeEx(String s, int off, int len) throws IOException {

    if(closed) alreadyClosed();
    outWriter.write(s, off, len);
    // flush up to the underlying ServletBAOS
    outWriter.flush();
    bufStream.commit(0);
  }


  /**
   * Writes the given character to the client.
   */
  public void print(char c)
  {
    write(c);
  }

  public void println()
  {
    write(NEWLINE);
  }

  public void println(String s)
  {
    // Holding the lock keeps the value and its CRLF together when threads share the writer.
    synchronized (lock) {
      print(s);
      write(NEWLINE);
    }
  }

  public void println(char[] s)
  {
    synchronized (lock) {
      write(s);
      write(NEWLINE);
    }
  }

  public void println(char c)
  {
    synchronized (lock) {
      write(c);
      write(NEWLINE);
    }
  }

  public void println(boolean b)
  {

    synchronized (lock) {
      write(String.valueOf(b));
      write(NEWLINE);
    }
  }

  public void println(byte b)
  {

    synchronized (lock) {
      write(String.valueOf(b));
      write(NEWLINE);
    }
  }

  public void println(short s)
  {
    synchronized (lock) {
      write(String.valueOf(s));
      write(NEWLINE);
    }
  }

  public void println(int i)
  {
    synchronized (lock) {
      write(String.valueOf(i));
      write(NEWLINE);
    }
  }

  public void println(long l)
  {
    synchronized (lock) {
      write(String.valueOf(l));
      write(NEWLINE);
    }
  }

  public void println(float f)
  {
    synchronized (lock) {
      write(String.valueOf(f));
      write(NEWLINE);
    }
  }

  public void println(double d)
  {
    synchronized (lock) {
      write(String.valueOf(d));
      write(NEWLINE);
    }
  }

  public void println(Object p)
  {
    synchronized (lock) {
      write(String.valueOf(p));
      write(NEWLINE);
    }
  }
}
