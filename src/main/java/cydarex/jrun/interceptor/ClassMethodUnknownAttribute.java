package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * <p>Represents an unknown attribute for a method object.</p>
 */
public class ClassMethodUnknownAttribute implements AttributeInterface 
{
  /// data
  byte[] data;

  /// bytes_count
  int bytes_count;

  /// constantPool
  Vector constantPool;
 
  /**
   * The body length comes from the caller, because this object does not parse the attribute
   * header.
   */
  public ClassMethodUnknownAttribute(Vector constantPool, int bytes_count)
  {
    this.bytes_count = bytes_count;
    this.constantPool = constantPool;
  }

  /**<p>
   * Reads attribute data from an input stream.</p>
   *
   * @param in
   * @throws IOException
   */
  public void read(DataInputStream in)
    throws IOException
  {
    data = new byte[bytes_count];
    // The data is kept as opaque bytes and written back unchanged.
    in.read(data,0,bytes_count);
  }

  /**<p>
   * Writes attribute data to an output stream.</p>
   *
   * @param out
   * @throws IOException
   */
  public void write(DataOutputStream out)
    throws IOException
  {
    out.write(data,0,bytes_count);
  }

  /**<p>
   * Returns the length for this attribute.</p>
   *
   * @return Length.
   */
  public int getLength()
  {
    // Only the body is counted. The name index and length header are not included.
    return (bytes_count);
  }

  /**<p>
   * Handles instruction offset shift.</p>
   *
   * @param instruction_offset
   * @param instruction_length
   */
  public void adjustForInsertion(int instruction_offset, int instruction_length)
  {
    // cannot do anything with an unknown attribute
  }
}
