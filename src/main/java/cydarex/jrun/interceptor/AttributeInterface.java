package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An attribute of a class file.
 */
public interface AttributeInterface
{
  /**
   * Read the attribute from a stream.
   *
   * @param ds is the stream from which to read.
   */
  public void read(DataInputStream ds) throws IOException;

  /**
   * Write the attribute to a stream.
   *
   * @param ds is the stream to which to write.
   */
  public void write(DataOutputStream ds) throws IOException;

  /**
   * Compute the length of the attribute.
   */
  public int getLength();

  /**
   * Adjust the attribute for insertion of <code>insertLength</code>
   * bytes at position <code>insertPos</code>.
   *
   * @param insertPos is the position to insert.
   * @param insertLength is the number of bytes to insert.
   */
  public void adjustForInsertion(int insertPos, int insertLength);
}
