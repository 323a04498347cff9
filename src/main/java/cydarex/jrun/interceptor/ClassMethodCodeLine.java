package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * <p>Represents a code line attribute for a method.</p>
 */
public class ClassMethodCodeLine implements AttributeInterface {
  /// start_pc
  int start_pc;

  /// line_number
  int line_number;

  /// constantPool
  Vector constantPool;
  
  public ClassMethodCodeLine(Vector constantPool) {
    this.constantPool = constantPool;
  }

  /**
   * This constructs an entry that is added to the table at runtime and that is never read from a
   * stream.
   */
  public ClassMethodCodeLine(int start_pc, int line_number)
  {
    this.start_pc = start_pc;
    this.line_number = line_number;
  }

  public int getStartPC()
  {
    return start_pc;
  }

  public int getLineNumber()
  {
    return line_number;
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
    // Both values are read unsigned, so offsets from 32768 to 65535 stay positive.
    start_pc = in.readUnsignedShort();
    line_number = in.readUnsignedShort();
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
    // writeShort writes the low 16 bits, which matches the unsigned values read in.
    out.writeShort(start_pc);
    out.writeShort(line_number);
  }

  /**<p>
   * Returns the length for this attribute.</p>
   *
   * @return Length.
   */
  public int getLength() 
  {
    return 4;
  }

  /**<p>
   * Handles instruction offset shift.</p>
   *
   * @param instruction_offset
   * @param instruction_length
   */
  public void adjustForInsertion(int instruction_offset, int instruction_length)
  {
    // if the insertion is before the start_pc
    if(instruction_offset<start_pc) {
      // Example: a line starting at 10 with 3 bytes inserted at 4 becomes 13. Inserting at 10
      // leaves it at 10.
      start_pc+=instruction_length;
    }
  }

  public String toString()
  { 
    StringBuffer buffer = new StringBuffer();

    buffer.append(" line ");
    buffer.append(line_number);
    buffer.append(" starts at ");
    buffer.append(start_pc);

    return buffer.toString();
  }
}
