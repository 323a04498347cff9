package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An instruction in the byte code stream, i.e. what Opcode's are to OpcodeTable's.
 * This may consist of many bytes in the case of the TableSwitch instruction, or as
 * little as a single byte.  This can be modified before being written
 * back out to the output stream, which allows new instruction bytes
 * to be added or removed. Also contains helpers for handling alignment
 * of bytes whose location depends on the current offset.
 * 
 */
public interface InstructionInterface {


	//---------------------------------------------------------------------
	// ACCESSORS SECTION
	//---------------------------------------------------------------------
	
	/**
	 * What opcode does this instruction use?
	 */
	public Opcode getOpcode();
	
	/**
	 * Return instruction's current offset in the method's byte[] instruction set.
	 */
	public int getOffset();
	
	/**
	 * Set offset for this instruction.
	 * @param offset the offset that this instruction will use.
	 */
	public void setOffset(int offset);
	
	/**
	 * Calculate the length of this instruction
	 * @return length of this instruction in number of bytes
	 */
	public int getLength();
	
	
	//---------------------------------------------------------------------
	// FUNCTIONAL SECTION
	//---------------------------------------------------------------------
	
	/**
	 * Adjust the jump targets within this instruction by a certain number
	 * of bytes. This is used to ensure that instructions in this method will
	 * jump to the correct location in the byte array even after we modify the
	 * length of this method.
	 * @param sizeDiff the change in size (may be negative)
	 */
	public void adjustForInsertion(int index, int sizeDiff, boolean justAfter);
	
	/**
	 * Read this instruction's extra data from input stream.
	 * @param dis input stream from which next instruction will be read.
	 */
	public void read(DataInputStream dis) throws IOException;
	
	/**
	 * Write current instruction to stream.
	 * @param dos output stream on which instruction will be written.
	 */
	public void write(DataOutputStream dos) throws IOException;
}
