package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * <p>Represents a method Code handler attribute for a class object.</p>
 */
public class ClassMethodCodeHandler 
  implements AttributeInterface
{
  /// start_pc
  short start_pc;

  /// end_pc
  short end_pc;

  /// handler_pc
  short handler_pc;

  /// catch_type_index
  short catch_type_index;

  /// constantPool
  Vector constantPool;

  public ClassMethodCodeHandler(Vector constantPool)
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
    // The four fields are read in exception table order: start, end, handler, catch type.
    start_pc = in.readShort();
    end_pc = in.readShort();
    handler_pc = in.readShort();
    catch_type_index = in.readShort();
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
    out.writeShort(end_pc);
    out.writeShort(handler_pc);
    out.writeShort(catch_type_index);
  }

  /**<p>
   * Returns the length for this attribute.</p>
   *
   * @return Length.
   */
  public int getLength()
  {
    // The entry is four 2-byte fields, 4 × 2 = 8 bytes.
    return 8;
  }

  /**<p>
   * Gets the starting location for this instruction.</p>
   *
   * @return Starting offset.
   */
  public short getStartPC()
  {
    return start_pc;
  }

  public void setStartPC(int startPC)
  {
    // Offsets are stored in 16 bits, and the cast drops higher bits. Example: 70000 is kept as
    // 4464.
    this.start_pc = (short)startPC;
  }

  /**<p>
   * Gets the ending location for this instruction.</p>
   *
   * @return Ending offset.
   */
  public short getEndPC()
  {
    return end_pc;
  }

  public void setEndPC(int endPC)
  {
    // The end pc is exclusive in the handler range. It is moved only when it equals an
    // instruction's old start offset.
    this.end_pc = (short)endPC;
  }

  /**<p>
   * Gets the handler location for this instruction.</p>
   *
   * @return Handler offset.
   */
  public short getHandlerPC()
  {
    return handler_pc;
  }

  public void setHandlerPC(int handlerPC)
  {
    this.handler_pc = (short)handlerPC;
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

  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    
    buffer.append("start_pc=");
    buffer.append(start_pc);
    buffer.append(" end_pc=");
    buffer.append(end_pc);
    buffer.append(" handler_pc=");
    buffer.append(handler_pc);
    buffer.append(" catch_type_index=");
    buffer.append(catch_type_index);

    return buffer.toString();    
  }
}
