package cydarex.jrun.interceptor;

import java.io.ByteArrayInputStream;

/**
 * This class accesses the position of a byte array stream.
 */
public class ByteArrayInputStreamWithPos extends ByteArrayInputStream
{
  /**
   * Mimic parent constructor.
   */
  public ByteArrayInputStreamWithPos(byte[] buf) {
    // The protected pos field is what getPos exposes.
    super(buf);
  }

  /**
   * Mimic parent constructor.
   */
  public ByteArrayInputStreamWithPos(byte[] buf, int offset, int length) {
    // getPos returns an absolute index into buf, so it starts at offset and not at 0.
    super(buf, offset, length);
  }

  /**
   * Return the position.
   */
  public int getPos() { return pos; }
}
