package cydarex.jrun.interceptor;

import cydarex.jrun.util.RB;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Instruction {

	InstructionInterface instructionObject;

	//-------------------------------------------------------------------------
	/**
	 * Constructor creates an instruction object from an instruction interface.
	 */
	public Instruction(InstructionInterface instructionObject) {
		this.instructionObject = instructionObject;
	}

	//-------------------------------------------------------------------------
	/**
	 * Constructor reads this instruction from the supplied input stream.  We
	 * need the current offset to verify the padding used within certain 
	 * special-case instructions (e.g. LoopupSwitch and TableSwitch).
	 * @param opcodeValue the opcode value of the instruction.
	 * @param wide whether the instruction is preceded by a wide prefix.
	 * @param dis input stream from which instruction will be read.
	 * @param offset current offset in instruction array.
	 */
	public Instruction(int opcodeValue, boolean wide, DataInputStream dis, int offset) throws IOException {

		// We throw the parser an IOException if we can't find the opcode,
		// because we don't know how many bytes to read.
		Opcode opcode = OpcodeTable.getOpcode(opcodeValue);
		if (opcode == null) {
			// Without a known opcode the operand length is unknown, so the stream cannot be parsed
			// any further.
			throw new IOException(RB.getString(this, "Instruction.BadOpcode", ""+opcodeValue, ""+offset));
		}

		// Check for Switch instructions, which require special handling because
		// of their extended size.
		if (isTableSwitch(opcodeValue)) {
			this.instructionObject = new TableSwitchInstruction(opcode, offset);

		} else if (isLookupSwitch(opcodeValue)) {
			this.instructionObject = new LookupSwitchInstruction(opcode, offset);

		} else if (isIndex(opcodeValue)) {
			this.instructionObject = new IndexInstruction(opcode, offset, wide);

		} else if (isBranch(opcodeValue)) {
			this.instructionObject = new BranchInstruction(opcode, offset);

		} else if (isBranchWide(opcodeValue)) {
			this.instructionObject = new BranchWideInstruction(opcode, offset);

		} else {
			this.instructionObject = new SingleByteInstruction(opcode, offset);
		}

		// Ask the instruction to read it's own arguments from the input stream.
		// In many cases we just read the number of arguments corresponding to 
		// opcode's specified length, but table switches and lookup switches
		// read their own variable-length layout.
		if (instructionObject != null) {
			instructionObject.read(dis);
		}
	}

	//-------------------------------------------------------------------------
	/**
	 * Interface for writing this instruction to output stream.
	 * @param dos output stream to which instruction will be written.
	 */
	public void write(DataOutputStream dos) throws IOException {
		instructionObject.write(dos);
	}

	//-------------------------------------------------------------------------
	/**
	 * Get the instruction interface.
	 */
	public InstructionInterface getInstruction() {
		return instructionObject;
	}

	//-------------------------------------------------------------------------
	/**
	 * Obtain the opcode associated with this instruction
	 */
	public Opcode getOpcode() {
		return instructionObject.getOpcode();
	}

	//-------------------------------------------------------------------------
	/**
	 * Obtain the opcodevalue for this instruction.
	 */
	public int getOpcodeValue() {
		return getOpcode().getOpcode();
	}

	//-------------------------------------------------------------------------
	/**
	 * Return flag indicating whether current instruction is a table switch instruction.
	 * @param opcodeValue opcode to check.
	 */
	protected boolean isTableSwitch(int opcodeValue) {
		boolean result = false;
		if (opcodeValue == 0xaa) {
			result = true;
		}
		return result;
	}

	//-------------------------------------------------------------------------
	/**
	 * Return flag indicating whether current instruction is a lookup switch instruction.
	 * @param opcodeValue opcode to check.
	 */
	protected boolean isLookupSwitch(int opcodeValue) {
		boolean result = false;
		if (opcodeValue == 0xab) {
			result = true;
		}
		return result;
	}

	protected boolean isIndex(int opcodeValue) {
		boolean result = false;
		// Every opcode listed here takes fixed-size operands whose byte count comes from the
		// Opcode length, doubled when wide.
		if (opcodeValue == 0x19 || // aload
		    opcodeValue == 0xbd || // anewarray
		    opcodeValue == 0x3a || // astore
		    opcodeValue == 0x10 || // bipush
		    opcodeValue == 0xc0 || // checkcast
		    opcodeValue == 0x18 || // dload
		    opcodeValue == 0x39 || // dstore
		    opcodeValue == 0x17 || // fload
		    opcodeValue == 0x38 || // fstore
		    opcodeValue == 0xb4 || // getfield
		    opcodeValue == 0xb2 || // getstatic
		    opcodeValue == 0x84 || // iinc
		    opcodeValue == 0x15 || // iload
		    opcodeValue == 0xc1 || // instanceof
		    opcodeValue == 0xb9 || // invokeinterface
		    opcodeValue == 0xb7 || // invokespecial
		    opcodeValue == 0xb8 || // invokestatic
		    opcodeValue == 0xb6 || // invokevirtual
		    opcodeValue == 0x36 || // istore
		    opcodeValue == 0x12 || // ldc
		    opcodeValue == 0x14 || // ldc2_w
		    opcodeValue == 0x13 || // ldc_w
		    opcodeValue == 0x16 || // lload 
		    opcodeValue == 0x37 || // lstore
		    opcodeValue == 0xc5 || // multianewarray
		    opcodeValue == 0xbb || // new
		    opcodeValue == 0xbc || // newarray
		    opcodeValue == 0xb5 || // putfield
		    opcodeValue == 0xb3 || // putstatic
		    opcodeValue == 0xa9 || // ret
		    opcodeValue == 0x11) { // sipush

			result = true;
		}
		
		return result;
	}

	//-------------------------------------------------------------------------
	/**
	 * Return flag indicating whether current instruction is a branch instruction.
	 * @param opcodeValue opcode to check.
	 */
	protected boolean isBranch(int opcodeValue) {
		boolean result = false;
		// Conditional branches, goto and jsr, all with a two-byte relative offset.
		if (opcodeValue == 0xa7 ||
		    opcodeValue == 0xa5 || 
		    opcodeValue == 0xa6 || 
		    opcodeValue == 0x9f || 
		    opcodeValue == 0xa2 || 
		    opcodeValue == 0xa3 || 
		    opcodeValue == 0xa4 || 
		    opcodeValue == 0xa1 || 
		    opcodeValue == 0xa0 || 
		    opcodeValue == 0x99 || 
		    opcodeValue == 0x9c || 
		    opcodeValue == 0x9d || 
		    opcodeValue == 0x9e || 
		    opcodeValue == 0x9b || 
		    opcodeValue == 0x9a || 
		    opcodeValue == 0xc7 || // ifnonnull 
		    opcodeValue == 0xc6 || // ifnull
		    opcodeValue == 0xa8) {
		    
			result = true;
		}
		return result;
	}

	//-------------------------------------------------------------------------
	/**
	 * Return flag indicating whether current instruction is a "wide" branch instruction.
	 * @param opcodeValue opcode to check.
	 */
	protected boolean isBranchWide(int opcodeValue) {
		boolean result = false;
		// These take a four-byte relative offset, so they need a separate class from the two-byte
		// branches.
		if (opcodeValue == 0xc8 || // goto_w
		    opcodeValue == 0xc9) { // jsr_w
			result = true;
		}
		return result;
	}

	//-------------------------------------------------------------------------
	/**
	 * Return flag indicating whether current instruction is one of the invoke methods.
	 */
	public boolean isInvoke() {
		int opcodeValue = getOpcodeValue();
		// Only these four opcodes count as calls; invokedynamic is not included.
		return (opcodeValue == 0xb9 || // invokeinterface
			opcodeValue == 0xb7 || // invokespecial
			opcodeValue == 0xb8 || // invokestatic
			opcodeValue == 0xb6);  // invokevirtual		 
	}

	//-------------------------------------------------------------------------
	/**
	 * Debug helper: dumps this class as a string.
	 */
	public String toString() {
		return "(" + instructionObject.getOffset() + ") " + instructionObject;
	}
}
