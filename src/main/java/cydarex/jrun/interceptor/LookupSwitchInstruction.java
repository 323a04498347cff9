package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

//---------------------------------------------------------------------
/**
 * A lookup switch instruction has a special case format, and takes
 * multiple bytes.  We need special processing to write this back out
 * correctly to the output stream, and also to make it easier for us
 * to modify the instruction's contents for when the size of this method changes.
 * @see cydarex.jrun.interceptor.TableSwitchInstruction
 * 
 *
 */
public class LookupSwitchInstruction extends SingleByteInstruction {

	int default_offset;
	int numPairs;
	int[][] jumpTable;

	//-------------------------------------------------------------------------
	/**
	 * Constructor for InstructionInterface.
	 * @param opcode only used to set opcode on instruction interface.
	 * @param offset current offset in instruction array.
	 */
	public LookupSwitchInstruction(Opcode opcode, int offset) {
		super(opcode, offset);
	}

	//-------------------------------------------------------------------------
	/**
	 * Calculate the length of this lookup switch instruction
	 */
	public int getLength() {
		int length = 1;
		// The padding depends on the offset, so the length changes when the instruction moves,
		// e.g. at offset 0 the padding is 3, giving 1+3+8+8n bytes.
		length += getPadding(super.offset);
		length += 4;	// default offset (int)
		length += 4;  // number of pairs (int)
		length += (numPairs * 8);
		return length;
	}

	//-------------------------------------------------------------------------
	/**
	 * Adjust the jump offsets within this LookupSwitch instruction by a certain number
	 * of bytes. This is used to ensure that this instruction will
	 * jump to the correct location in the byte array even after we modify the
	 * length of this method.
	 * @param sizeDiff the change in size (may be negative)
	 */
	public void adjustForInsertion(int index, int sizeDiff, boolean justAfter) {

		// Only insertions after the start of this instruction matter.
		if (index > getOffset()) {

			// Adjust the index for the default case if the insertion
			// is before the offset that it jumps to by default.
			if (index <= this.default_offset + getOffset()) {
				default_offset += sizeDiff;
			}

			// Next check the offsets on each case.
			for (int i=0; i<numPairs; i++) {
				// Entry [i][0] is the match key and [i][1] is its relative jump offset; only the
				// offset is adjusted.
				if (index <= (jumpTable[i][1] + getOffset())) {
					jumpTable[i][1] += sizeDiff;
				}
			}
		}
	}

	//-------------------------------------------------------------------------
	/**
	 * Overload set offset because we need to bump our contents just in
	 * case the padding is different at this new offset.
	 * @param newOffset the offset this instruction will be written to when finished.
	 */
	public void setOffset(int newOffset) {

		// Compare padding for new offset.
		int oldPadding = getPadding(super.offset);
		int newPadding = getPadding(newOffset);
		// A move that changes the padding shifts the layout after the opcode, so every relative
		// offset is shifted by the difference, e.g. padding 3 to 1 gives -2.
		if (oldPadding != newPadding) {
			int paddingDiff = newPadding - oldPadding;
			default_offset += paddingDiff;
			for (int i=0; i<numPairs; i++) {
				jumpTable[i][1] += paddingDiff;
			}
		}
		// The offset is changed only after the old padding has been read from it.
		super.setOffset(newOffset);
	}

	//-------------------------------------------------------------------------
	/**
	 * Read this instruction's extra data from input stream, after skipping
	 * the padding up to the next 4-byte alignment.
	 * @param dis input stream from which next instruction will be read.
	 */
	public void read(DataInputStream dis) throws IOException {

		// Skip over the filler inserted to reach 4-byte alignment.
		int filler = getPadding(offset);
		for (int i=0; i<filler; i++) {
			dis.readByte();
		}

		// Read the default address.
		default_offset = dis.readInt();

		// Read number of offset pairs.
		numPairs = dis.readInt();
		// A negative count from a corrupt stream makes this allocation throw
		// NegativeArraySizeException.
		jumpTable = new int[numPairs][2];

		// Read each of the offset pairs
		for (int i=0; i<numPairs; i++) {
			jumpTable[i][0] = dis.readInt();
			jumpTable[i][1] = dis.readInt();
		}
	}
	
	//-------------------------------------------------------------------------
	/**
	 * Write current instruction to stream.
	 * @param dos data output stream on which instruction will be written.
	 */
	public void write(DataOutputStream dos) throws IOException {
		// The opcode byte is written first, then zero filler bytes up to the 4-byte boundary from
		// the current offset.
		super.write(dos);

		// Write filler padding to reach 4-byte alignment.
		int filler = getPadding(super.offset);
		for (int i=0; i<filler; i++) {
			dos.writeByte(0);
		}

		// Write the default address.
		dos.writeInt(default_offset);

		// Write number of offset pairs.
		dos.writeInt(numPairs);

		// Write each of the offset pairs
		for (int i=0; i<numPairs; i++) {
			dos.writeInt(jumpTable[i][0]);
			dos.writeInt(jumpTable[i][1]);
		}
	}

	//-------------------------------------------------------------------------
	/**
	 * Calculate required padding for current offset to reach 4-byte alignment.
	 */
	protected int getPadding(int offset) {
		int pad = 0;
		// This is the same alignment rule as in IndexInstruction: offset 0 gives pad 3, offset 3
		// gives pad 0.
		int mod = (offset + 1) % 4;
		if (mod > 0) {
			pad = 4 - mod;
		}
		return pad;
	}

	//-------------------------------------------------------------------------
	/**
	 * Debug helper: dumps this class as a string.
	 */
	public String toString() {
		String result = super.toString() + " pads=" + getPadding(super.offset) + " default=" + default_offset + " num=" + numPairs + " (";
		for (int i=0; i<numPairs; i++) {
			if (i>0) {
				result += ",";
			}
			result += "" + jumpTable[i][0] + "@" + jumpTable[i][1];
		}
		result += ")";
		return result;
	}
}
