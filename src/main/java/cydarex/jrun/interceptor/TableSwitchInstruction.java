/*
 * Models tableswitch: the opcode, 0 to 3 padding bytes that align the operands to a multiple of 4,
 * a default offset, low, high and high-low+1 jump offsets, all relative to the opcode's own
 * offset. Because the padding depends on where the instruction sits, offset must be set before
 * read, and setOffset and adjustForInsertion keep the stored offsets in step as code moves.
 */
package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The tableswitch instruction.
 */
public class TableSwitchInstruction extends SingleByteInstruction {
    int default_offset;
    int low;
    int high;
    int[] jumpTable;
    
    public TableSwitchInstruction(Opcode opcode, int offset) {
        super(opcode, offset);
    }
    
    public int getLength() {
        // Example: at offset 5 the padding is 2, and with low 0 and high 2 the length is
        // 1+2+12+3*4 = 27.
        return 1+getPadding(offset)+12+(getJumpTableSize()*4);    
    }
    
    /**
     * The table switch must fix the offsets when the offset changes.
     */
    public void setOffset(int offset) {
        int oldPadding = getPadding(this.offset);
        int newPadding = getPadding(offset);
        if (oldPadding != newPadding) {
            // A move that changes the padding changes this instruction's length by diff, and every
            // stored relative offset is raised by that same amount.
            int diff = newPadding-oldPadding;
            default_offset += diff;
            for (int i=0; i<jumpTable.length; i++) {
                jumpTable[i] += diff;
            }
        }
        super.setOffset(offset);
    }
        
    /**
     * Update offset data if an instruction is inserted after this one.
     */
    public void adjustForInsertion(int offset, int size, boolean instructionIgnored) {
        // Targets are relative, so each is turned into an absolute position by adding getOffset().
        // At offset 10, a relative 20 targets 30, and 3 bytes inserted at 15 make it 23.
        if (offset > getOffset()) {
            if (offset <= default_offset + getOffset()) default_offset += size;
            
            for (int i=0; i<jumpTable.length; i++) {
                // only jump targets at or after the insertion point move
                if (offset <= jumpTable[i] + getOffset()) jumpTable[i] += size;
            }
        }   
    }
    
    
    
    public void read(DataInputStream dis) throws IOException {

        int i;
        
        // Padding is computed from offset, so the constructor's offset must be the real code
        // position before reading.
        int length = getPadding(offset);
        for (i=0; i<length; i++) dis.readByte();
        default_offset = dis.readInt();
	    low = dis.readInt();
	    high = dis.readInt();
	    
	    int size = getJumpTableSize();
	    jumpTable=new int[size];
	    for (i=0;i<size;i++) {
	        jumpTable[i]=dis.readInt();
        }	
    }
    
    public void write(DataOutputStream dos) throws IOException {
        int i;
        super.write(dos);
        int length = getPadding(offset);
        for (i=0; i<length; i++) dos.writeByte(0);
	    dos.writeInt(default_offset);
	    dos.writeInt(low);
	    dos.writeInt(high);
	    
	    for (i=0;i<jumpTable.length;i++) {
	        dos.writeInt(jumpTable[i]);
        }	
    }
    
    protected int getPadding(int offset) {
        int ret = 0;
        // Example: offset 0 gives mod 1, so 3 pad bytes; offset 3 gives mod 0, so none.
        int mod = (offset+1) % 4;
        if (mod > 0) {
            ret = 4 - mod; 
        }
        return ret;
    }
    
    protected int getJumpTableSize() {
        return (high-low+1);
    }
    
    public String toString() {
        String s = super.toString();
        s += " pads="+getPadding(offset)+" default="+default_offset+" low="+low+" high="+high+" (";
        for (int i=0; i<jumpTable.length; i++) {
            if (i>0) s+= ",";
            s+= ""+jumpTable[i];
        }
        return s+")";
    }   
}
