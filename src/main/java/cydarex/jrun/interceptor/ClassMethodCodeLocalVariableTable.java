package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * <p>Represents a local variable table attribute for a method.</p>
 */
public class ClassMethodCodeLocalVariableTable 
  implements AttributeInterface
{
  /// local_variables_count
  short local_variables_count;

  /// locals
  Vector locals = new Vector();

  /// constantPool
  Vector constantPool;
  
  public ClassMethodCodeLocalVariableTable(Vector constantPool)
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
    // Each entry is read as a fixed 10-byte record.
    local_variables_count = in.readShort();

    for(int i=0; i<local_variables_count; i++) {
      ClassMethodCodeVariable variable = new ClassMethodCodeVariable(constantPool);
      variable.read(in);
      locals.addElement(variable);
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
    out.writeShort(local_variables_count);

    for(int i=0; i<local_variables_count; i++) {
      ClassMethodCodeVariable variable = (ClassMethodCodeVariable)locals.elementAt(i);
      variable.write(out);
    }
  }

  /**<p>
   * Returns the length for this attribute.</p>
   *
   * @return Length.
   */
  public int getLength()
  {
    // Each entry is five 2-byte fields. Example: 3 locals give 3 × 10 + 2 = 32.
    return ((local_variables_count*10)+2);
  }

  /**<p>
   * Handles instruction offset shift.</p>
   *
   * @param instruction_offset
   * @param instruction_length
   */
  public void adjustForInsertion(int instruction_offset, int instruction_length)
  {
    // Each variable's range moves or grows with the insertion (see ClassMethodCodeVariable).
    for(int k=0; k<locals.size(); k++) {
      ((ClassMethodCodeVariable)locals.elementAt(k)).adjustForInsertion(instruction_offset,instruction_length);
    }
  }
}
