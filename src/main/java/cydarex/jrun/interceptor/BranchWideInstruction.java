package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This class represents a byte code instruction that takes a four-byte branch
 * offset to another instruction.
 */
public class BranchWideInstruction extends BranchInstruction
{
  /**
   * Create a wide branch instruction with the given <code>opcode</code> and
   * an <code>offset</code> from 0 to branch to another instruction.
   */
  public BranchWideInstruction(Opcode opcode, int offset) {
    super(opcode, offset);
  }

  /**
   * Get the length of this instruction in bytes which is an additional
   * four bytes for the branch offset on top of what the base instruction
   * uses.
   */
  public int getLength() { return 5; }

  /**
   * Read the instruction from a stream.
   */
  public void read(DataInputStream ds) throws IOException {
    // Read a four-byte signed integer for the offset.
    branchOffset = ds.readInt();
  }

  /**
   * Write the instruction to a stream.
   *
   * @param ds is the stream to which to write.
   */
  public void write(DataOutputStream ds) throws IOException {
    // The parent writes only the opcode, then four offset bytes follow; total length is 5.
    super.write(ds);

    // Write the offset as a four-byte integer.
    ds.writeInt(branchOffset);
  }
}
