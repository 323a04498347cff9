package cydarex.jrun.interceptor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

//---------------------------------------------------------------------
/**
 * An instruction whose opcode is followed by operand bytes (e.g. a
 * constant pool or local variable index). The operand bytes are kept
 * as raw data and may be read or replaced as a short index value.
 */
public class IndexInstruction extends SingleByteInstruction {

	boolean wide;
	byte[] data;

	//-------------------------------------------------------------------------
	/**
	 * Constructor for InstructionInterface.
	 * @param opcode only used to set opcode on instruction interface.
	 * @param offset current offset in instruction array.
	 */
	public IndexInstruction(Opcode opcode, int offset) {
		this(opcode, offset, false);
	}

	//-------------------------------------------------------------------------
	/**
	 * Constructor for InstructionInterface.
	 * @param opcode only used to set opcode on instruction interface.
	 * @param offset current offset in instruction array.
	 * @param wide whether the operand bytes are doubled by a preceding wide prefix.
	 */
	public IndexInstruction(Opcode opcode, int offset, boolean wide) {
		super(opcode, offset);
		this.wide = wide;
	}

	//-------------------------------------------------------------------------
	/**
	 * Set the data for this instruction.
	 * @param data byte array which contains the rest of this instruction
	 * (not including the opcode value, which is stored by the SingleByte class).
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

	//-------------------------------------------------------------------------
	/**
	 * Obtain the data for this instruction.
	 */
	public byte[] getData() {
		return data;
	}

	public short getIndexValue() throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		// Reads the first two operand bytes big-endian as a signed short; data must hold at least
		// two bytes or this throws EOFException. Indexes above 32767 come back negative.
		short index = dis.readShort();
		return index;
	}

	public void setIndexValue(short newValue) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeShort(newValue);
		// Replaces the operand bytes with exactly two bytes, so getLength becomes 3 whatever the
		// operand size was before.
		this.setData(baos.toByteArray());
	}

	//-------------------------------------------------------------------------
	/**
	 * Calculate the length of this instruction.
	 * @return the length of this instruction.
	 */
	public int getLength() {
		// One opcode byte plus the operand bytes; data must be set by read or setData first.
		return 1 + data.length;
	}

	//-------------------------------------------------------------------------
	/**
	 * Read this instruction's operand bytes from input stream.
	 * @param dis input stream from which next instruction will be read.
	 */
	public void read(DataInputStream dis) throws IOException {

		// Calculate how many bytes of data follow opcode.
		int dataBytes = opcode.getLength();
		if (wide) {
			// A wide prefix doubles the operand size, e.g. a one-byte local index becomes two
			// bytes. The prefix byte itself is not counted in this instruction's length.
			dataBytes *= 2;
		}

		// Allocate that array and read the data into it.
		data = new byte[dataBytes];
		// A single read call may return fewer bytes than asked for; any remainder is left as zero.
		dis.read(data, 0, dataBytes);
	}

	//-------------------------------------------------------------------------
	/**
	 * Write current instruction to stream.
	 * @param dos data output stream on which instruction will be written.
	 */
	public void write(DataOutputStream dos) throws IOException {
		super.write(dos);
		dos.write(data, 0, data.length);
	}

	//-------------------------------------------------------------------------
	/**
	 * Calculate required padding for current offset to reach 4-byte alignment.
	 */
	protected int getPadding(int offset) {
		int pad = 0;
		// Aligns the byte after the opcode to a multiple of 4, e.g. offset 5 gives mod 2 and pad
		// 2, so operands start at 8.
		int mod = (offset + 1) % 4;
		if (mod > 0) {
			pad = 4 - mod;
		}
		return pad;
	}
}
