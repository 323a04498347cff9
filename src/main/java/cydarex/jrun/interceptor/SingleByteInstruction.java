/*
 * Models a bytecode instruction with no operands: read consumes nothing after the opcode, write
 * emits only the opcode byte, and length is fixed at 1. Subclasses reuse its opcode and offset
 * handling and override the rest.
 */
package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Instruction that is only a single byte.
 */
public class SingleByteInstruction implements InstructionInterface {
    Opcode opcode;
    int offset;
    
    public SingleByteInstruction(Opcode opcode, int offset) {
        this.opcode = opcode;
        this.offset = offset;
    }
    
    public Opcode getOpcode() {
        return opcode;
    }

    public int getOffset() {
        return offset;
    }    

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getLength() {
        return 1;
    }
    
    /**
     * With no branch operands, there are no target offsets to shift when code is inserted.
     */
    public void adjustForInsertion(int offset, int size, boolean instructionIgnored) { }

    public void read(DataInputStream dis) throws IOException {
    }
    
    public void write(DataOutputStream dos) throws IOException {
        dos.writeByte(opcode.getOpcode());
    }
 
    public String toString() {
        return ""+opcode;
    }   
   
}
