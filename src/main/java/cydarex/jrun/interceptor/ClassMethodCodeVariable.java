package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * <p>Represents a local variable table entry for a method.</p>
 */
public class ClassMethodCodeVariable implements AttributeInterface 
{
  /// start_pc
  short start_pc;

  /// length
  short length;

  /// name_index
  short name_index;

  /// type_index;
  short type_index;

  /// slot
  short slot;

  /// constantPool
  Vector constantPool;
  
  public ClassMethodCodeVariable(Vector constantPool)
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
    // The fields are read in table order: start_pc, length, name, descriptor, slot.
    start_pc = in.readShort();
    length = in.readShort();
    name_index = in.readShort();
    type_index = in.readShort();
    slot = in.readShort();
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
    out.writeShort(start_pc);
    out.writeShort(length);
    out.writeShort(name_index);
    out.writeShort(type_index);
    out.writeShort(slot);
  }

  /**<p>
   * Returns the length for this attribute.</p>
   *
   * @return Length.
   */
  public int getLength()
  {
    // Five 2-byte fields make 10 bytes.
    return 10;
  }

  /**<p>
   * Handles instruction offset shift.</p>
   *
   * @param instruction_offset
   * @param instruction_length
   */
  public void adjustForInsertion(int instruction_offset, int instruction_length)
  {
    // Like a line start, the range moves with code inserted before it and grows with code
    // inserted inside it, so that it still covers the same instructions.
    if(instruction_offset<start_pc) {
      start_pc+=instruction_length;
    }
    else if(instruction_offset<start_pc+length) {
      length+=instruction_length;
    }
  }
}
