package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * <p>Represents a line number table attribute for a method.</p>
 */
public class ClassMethodCodeLineNumberTable
  implements AttributeInterface
{
  /// lines_count
  short lines_count;

  /// lines
  Vector lines = new Vector();

  /// constantPool
  Vector constantPool;
  
  public ClassMethodCodeLineNumberTable(Vector constantPool)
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
    lines_count = in.readShort();

    for(int i=0; i<lines_count; i++) {
      ClassMethodCodeLine line = new ClassMethodCodeLine(constantPool);
      line.read(in);
      lines.addElement(line);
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
    // The stored count is written, and add keeps it in step with the vector.
    out.writeShort(lines_count);

    for(int i=0; i<lines_count; i++) {
      ClassMethodCodeLine line = (ClassMethodCodeLine)lines.elementAt(i);
      line.write(out);
    }
  }

  public void add(int line_start_pc, int line_number)
  {
    ClassMethodCodeLine line = new ClassMethodCodeLine(line_start_pc,line_number);
    lines.addElement(line);
    // lines_count must track the vector, because write and getLength use the count.
    lines_count++;
  }

  /**<p>
   * Returns the length for this attribute.</p>
   *
   * @return Length.
   */
  public int getLength()
  {
    // Each entry is 4 bytes plus a 2-byte count. Example: 3 lines give 3 × 4 + 2 = 14.
    return ((lines_count*4)+2);
  }
  
  /**
   * This assumes entries are ordered by ascending start_pc. It returns 0 for offsets before the
   * first entry. Lines appended by add at smaller offsets end the scan early.
   */
  public int getLineForOffset(int offsetArg) 
  {
    int line = 0;
    
    for(int k=0; k<lines.size(); k++) {
      ClassMethodCodeLine lineObject = (ClassMethodCodeLine)lines.elementAt(k);
      if(lineObject.getStartPC()>offsetArg) break; 
      line = lineObject.getLineNumber();
    }
    
    return line;
  }

  /**
   * The last matching entry wins. The result 0 cannot be told apart from a line that starts at
   * offset 0.
   */
  public int getOffsetForLine(int lineArg) 
  {
    int lineOffset = 0;
    
    for(int k=0; k<lines.size(); k++) {
      ClassMethodCodeLine lineObject = (ClassMethodCodeLine)lines.elementAt(k);
      if(lineObject.getLineNumber()==lineArg) lineOffset = lineObject.getStartPC(); 
    }
    
    return lineOffset;
  }
  
  /**<p>
   * Handles instruction offset shift.</p>
   *
   * @param instruction_offset
   * @param instruction_length
   */
  public void adjustForInsertion(int instruction_offset, int instruction_length)
  {
    // adjust line number offsets
    for(int k=0; k<lines.size(); k++) {
      ClassMethodCodeLine line = (ClassMethodCodeLine)lines.elementAt(k);
      line.adjustForInsertion(instruction_offset,instruction_length);
    }
  }

  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    
    for(int i=0; i<lines.size(); i++) {
      if(i>0) buffer.append(",");
      buffer.append(((ClassMethodCodeLine)lines.elementAt(i)).toString());
    }
    
    return buffer.toString();
  }
}
