package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class represents a byte code instruction that takes a two-byte branch
 * offset to another instruction.
 */
public class BranchInstruction extends SingleByteInstruction
{
  // Contains the offset.
  int branchOffset;

  /**
   * Create a branch instruction with the given <code>opcode</code> and
   * an <code>offset</code> from 0 to branch to another instruction.
   */
  public BranchInstruction(Opcode opcode, int offset) {
    super(opcode, offset);
  }

  /**
   * Get the length of this instruction which is the length of a
   * single byte instruction plus two more bytes for the branch offset.
   */
  public int getLength() { return 3; }

  /**
   * Read the instruction from a stream.
   */
  public void read(DataInputStream ds) throws IOException {
    // Get the branch offset as a signed short.
    branchOffset = (int)ds.readShort();
  }

  /**
   * Write the instruction to a stream.
   *
   * @param ds is the stream to which to write.
   */
  public void write(DataOutputStream ds) throws IOException {
    super.write(ds);

    // Convert the offset to a signed short and write it.
    ds.writeShort((short)branchOffset);
  }

  /**
   * Adjust this instruction for insertion of <code>insertLength</code>
   * bytes at position <code>insertPos</code>.  If <code>allowEqual</code>
   * is <code>true</code> then this method also determines whether
   * to adjust the instruction when the branch jumps to <code>insertPos</code>.
   *
   * @param insertPos is the position to insert.
   * @param insertLength is the number of bytes to insert.
   * @param allowEqual permits branching at insert position.
   */
  public void adjustForInsertion(int insertPos, int insertLength,
                                 boolean allowEqual)
  {
    // A forward branch grows only when the insertion falls after this instruction and before its
    // target.
    if (branchOffset > 0) {
      if (insertPos > getOffset()) {
        int adjPos = getOffset() + branchOffset;
        // When allowEqual is set, an insertion exactly at the target also pushes the branch
        // forward.
        if (allowEqual) ++adjPos;
        if (insertPos < adjPos) {
          branchOffset += insertLength;
        }
      }
    }
    else {
      // A backward branch grows more negative when the insertion lies between its target and this
      // instruction. For example, at offset 20 with offset -10 and 3 inserted bytes at 12, the
      // check 12 >= 20-10-3 passes and the offset becomes -13.
      if (insertPos < getOffset() &&
          insertPos >= getOffset() + branchOffset - insertLength)
      {
        branchOffset -= insertLength;
      }
    }
  }

  /**
   * Get a string representation of this instruction.
   */
  public String toString() {
    return super.toString() + " branch +" + branchOffset +
           " (" + (getOffset() + branchOffset) + ")";
  }
}
