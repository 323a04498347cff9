package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * <p>Represents a method Exceptions attribute for a class object.</p>
 */
public class ClassMethodExceptions implements AttributeInterface 
{
  /// throws_count
  short throws_count;

  /// throws_array
  short[] throws_array;

  /// constantPool
  Vector constantPool;
  
  public ClassMethodExceptions(Vector constantPool)
  {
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
    // Each thrown exception is one 2-byte class index.
    throws_count = in.readShort();

    // With a zero count the array stays null. write does not touch it, because its loop runs zero
    // times.
    if(throws_count>0) {
      throws_array = new short[throws_count];

      for(int i=0; i<throws_count; i++) {
        throws_array[i] = in.readShort();
      }
    }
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
    out.writeShort(throws_count);

    for(int i=0; i<throws_count; i++) {
      out.writeShort(throws_array[i]);
    }
  }

  /**<p>
   * Returns the length for this attribute.</p>
   *
   * @return Length.
   */
  public int getLength()
  {
    // Example: 2 declared exceptions give 2 × 2 + 2 = 6.
    return ((throws_count*2)+2);
  }

  /**<p>
   * Handles instruction offset shift.</p>
   *
   * @param instruction_offset
   * @param instruction_length
   */
  public void adjustForInsertion(int instruction_offset, int instruction_length)
  {

  }
}
