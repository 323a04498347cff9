package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

/**
 * <p>Represents the method Code attribute for a class object.</p>
 */
public class ClassMethodCode 
  implements AttributeInterface
{
  /**
   * When set, write and getInstructions print each decoded instruction and the handler table to
   * standard output.
   */
  boolean debug = false;
  
  /// max_stack
  short max_stack;
  
  /// max_locals
  short max_locals;
  
  /// code_count
  int code_count;
  
  /// code
  byte[] code;

  /// handlers_count
  short handlers_count;

  /// handlers
  Vector handlers = new Vector();
  
  /// attributes_count
  short attributes_count;

  /// attributes
  Vector attributes = new Vector();
  
  /// constantPool
  Vector constantPool;

  /// instructions
  Vector instructions = null;
  
  /// branch adjustment exclude return
  boolean branchAdjustmentExcludesReturn;
  
  /**
   * The constant pool is shared with every handler and attribute read from this object, so all of
   * them resolve indexes against the same pool.
   */
  public ClassMethodCode(Vector constantPool)
  {
    this.constantPool = constantPool;
  }

  /**<p>
   * Sets the max locals count.</p>
   *
   * @param max_locals
   */
  public void setMaxLocals(short max_locals)
  {
    this.max_locals = max_locals;
  }

  /**<p>
   * Gets the max locals count.</p>
   *
   * @return Max locals count.
   */
  public short getMaxLocals()
  {
    return max_locals;
  }

  /**<p>
   * Sets the max stack count.</p>
   *
   * @param max_stack
   */
  public void setMaxStack(short max_stack)
  {
    this.max_stack = max_stack;
  }

  /**<p>
   * Gets the max stack count.</p>
   *
   * @return Max stack count.
   */
  public short getMaxStack()
  {
    return max_stack;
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
    // Fields are read in Code attribute body order: max_stack, max_locals, code length, code
    // bytes, exception table, then nested attributes.
    max_stack = in.readShort();
    max_locals = in.readShort();
    code_count = in.readInt();
    // The buffer is sized exactly to the declared code length, and the unchanged bytes are written
    // back when no instructions were decoded.
    code = new byte[code_count];
    in.readFully(code,0,code_count);
    
    // Each handler entry is a fixed 8 bytes, read in the order it appears in the table.
    handlers_count = in.readShort();
    for(int i=0; i<handlers_count; i++) {
      ClassMethodCodeHandler handler = new ClassMethodCodeHandler(constantPool);
      handler.read(in);
      handlers.addElement(handler);
    }
    
    attributes_count = in.readShort();
    for(int i=0; i<attributes_count; i++) {
      ClassMethodCodeAttribute attribute = new ClassMethodCodeAttribute(constantPool);
      attribute.read(in);
      // A dropped attribute (StackMapTable) is read without a body and is not kept.
      if(attribute.getAttribute() != null) attributes.addElement(attribute);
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
    out.writeShort(max_stack);
    out.writeShort(max_locals);
    
    // if instructions exist
    // re-calculate new length
    out.writeInt(getCodeLength());
    
    // write out instructions if they have been read previously
    if(instructions!=null) {
      for(int i=0; i<instructions.size(); i++) {
        Instruction instruction = (Instruction)instructions.elementAt(i);
        instruction.write(out);
        if(debug) System.out.println(" "+instruction);
      }
    }
    else {
      // Code that was never decoded is copied byte for byte.
      out.write(code,0,code_count);
    }

    // The count written is the stored handlers_count, not handlers.size(), so the vector must hold
    // at least that many entries.
    out.writeShort(handlers_count);
    for(int i=0; i<handlers_count; i++) {
      ClassMethodCodeHandler handler = (ClassMethodCodeHandler)handlers.elementAt(i);
      handler.write(out);
      if(debug) System.out.println(" "+handler);
    }

    out.writeShort(attributes.size());
    for(int i=0; i<attributes.size(); i++) {
      ClassMethodCodeAttribute attribute = (ClassMethodCodeAttribute)attributes.elementAt(i);
      attribute.write(out);
    }
  }

  /**<p>
   * Returns the length for this attribute.</p>
   *
   * @return Length.
   */
  public int getLength()
  {
    // Example: 10 code bytes, one handler of 8 bytes and no nested attributes give 10 + 8 + 0 + 12
    // = 30.
    int code_count = this.code_count;
    
    // instructions have been expanded
    // so re-calculate code length
    if(instructions!=null) {
      code_count = getCodeLength();
    }
    
    int length = code_count+getHandlersLength()+getAttributesLength();
    
    /*
     length 2 (max_stack)
    +length 2 (max_locals)
    +length 4 (code_count)
    +length 2 (handlers_count)
    +length 2 (attributes_count)
    */
    length+=12;
    
    return length;
  }

  /**<p>
   * Gets the length of the code segment.</p>
   *
   * <p>This is found by iterating through each instruction.</p>
   *
   * @return Code length.
   */
  public int getCodeLength()
  {
    // Once instructions are decoded, the length is the sum of the current instruction lengths, so
    // inserted instructions and alignment changes are counted.
    int code_count = this.code_count;
      
    if(instructions!=null) {
      code_count = 0;
      for(int i=0; i<instructions.size(); i++) {
        code_count+=((Instruction)instructions.elementAt(i)).getInstruction().getLength();
      }
    }
    else {
      return code_count;
    }
    
    return code_count;
  }
    
  public int getHandlersLength()
  {
    int length = 0;
    for(int k=0; k<handlers.size(); k++) {
      length+=((ClassMethodCodeHandler)handlers.elementAt(k)).getLength();
    }
    return length;
  }
  
  public int getAttributesLength()
  {
    int length = 0;
    for(int k=0; k<attributes.size(); k++) {
      length+=((ClassMethodCodeAttribute)attributes.elementAt(k)).getLength();
    }
    return length;
  }

  /**<p>
   * Returns the instruction set for this method.<P>
   *
   * </p>Remember the code consists of op code bytes that have to be
   * decoded into instructions.</p>
   *
   * @return Vector instructions.
   */
  public Vector getInstructions()
    throws IOException
  {
    // Decoding happens only once. Later calls return the same vector, so edits made through it are
    // the ones write emits.
    if(instructions==null) {
      instructions = new Vector();
      
      // decode the code bytes
      ByteArrayInputStreamWithPos baos = new ByteArrayInputStreamWithPos(code);
      DataInputStream in = new DataInputStream(baos);
      boolean is_wide = false;
      try {
        // The loop has no other exit. It stops only when the EOFException at the end of the code
        // bytes is thrown.
        while(true) { 
          // get location of opcode
          int location = baos.getPos();
          
          // read one byte for opcode
          int opcode = in.readUnsignedByte();
          
          // Opcode 196 is wide. It is stored as its own instruction, and the flag makes the next
          // instruction decode widened operands.
          if(opcode==196) {
            Instruction instruction = new Instruction(opcode,is_wide,in,location);
            instructions.addElement(instruction);
            is_wide = true;
          }
          else {
            Instruction instruction = new Instruction(opcode,is_wide,in,location);
            if(debug) System.out.println(instruction);
            instructions.addElement(instruction);
            // The wide flag applies to a single following instruction only.
            is_wide = false;
          }
        }
      }
      catch(EOFException e) {
        if(debug) {
          // if debugging print handlers
          for(int i=0; i<handlers.size(); i++) {
            System.out.println(handlers.elementAt(i));
          }
          System.out.println("");
        }
      }
    }
    return instructions;
  }

  /**<p>
   * Inserts an instruction before the indicated instruction index position.</p>
   *
   * <p>For example <code>insertInstructionAt(newInstruction,0);</code></p>
   *
   * <p>For example <code>insertInstructionAt(newInstruction,instructions.size());</code></p>
   *
   * @param newInstruction
   * @param index
   */ 
  synchronized public void insertInstructionAt(InstructionInterface newInstruction, int index)
  {
    // getInstructions must have been called first, since instructions is used without a null
    // check. Valid indexes run from 0 to size() inclusive.
    boolean branchAdjustmentExcludesReturn = this.branchAdjustmentExcludesReturn;
    
    // starting offset for inserted instruction
    int instructionOffset = 0;
    
    // instruction to adjust later
    InstructionInterface instructionReference = null;
    
    // if instruction will be inserted before an existing instruction
    // get the offset of the instruction currently in place of 
    // where the instruction will be inserted
    if(index<instructions.size()) {
      instructionReference = ((Instruction)instructions.elementAt(index)).getInstruction();
      // The new instruction takes the offset of the instruction it displaces, and that instruction
      // and everything after it move forward.
      instructionOffset = instructionReference.getOffset();
    }
    // if inserting after the index has to be larger than
    // the last existing instruction, then use the length
    // of the last instruction
    else if(instructions.size()>0) {
      instructionReference = ((Instruction)instructions.lastElement()).getInstruction();
      // When appending, the new offset is the end of the last instruction. Example: the last
      // instruction is at 20 and is 3 bytes long, so the new one goes at 23.
      instructionOffset = instructionReference.getOffset()+instructionReference.getLength();
    }
    
    // set instruction to new offset
    newInstruction.setOffset(instructionOffset);
    
    // insert the instruction in the location we want
    instructions.insertElementAt(new Instruction(newInstruction),index);
    
    int currentOffset = instructionOffset+newInstruction.getLength();
    int instructionCount = instructions.size();
    
    // correct underlying branch instructions
    // that come before the index position
    for(int j=0; j<index; j++) {
      InstructionInterface instruction = ((Instruction)instructions.elementAt(j)).getInstruction();
      boolean adjustBranch = true;
      // The opcode tested is that of the displaced or last instruction, not that of instruction j.
      // With an empty list, index is 0 and this loop does not run.
      int opcode = instructionReference.getOpcode().getOpcode();
      
      // check if the instruction being referenced should exclude adjusting branches
      // in the case of the referenced instruction being a method call
      if(opcode==0xb6 || opcode==0xb7 || opcode==0xb8 || opcode==0xb9) {
        adjustBranch = false;
      }
      
      // check whether branching adjustments should exclude returns
      if((branchAdjustmentExcludesReturn==true) && (opcode==0xb1)) {
        adjustBranch = false;
      }
      
      instruction.adjustForInsertion(newInstruction.getOffset(),newInstruction.getLength(),adjustBranch);
    }    
    
    // array for tracking whether handler offsets have been updated
    boolean[][] handlerUpdated = new boolean[handlers_count][3];
    
    // reset instruction addresses and address references
    for(int k=index+1; k<instructionCount; k++) {
      InstructionInterface instruction = ((Instruction)instructions.elementAt(k)).getInstruction();
      
      int previousLength = instruction.getLength();
      int previousOffset = instruction.getOffset();
      
      // change the instruction address
      //
      // cool since we're using instructions and not the opcodes any
      // changes to offset alignment will be correct since they will
      // write out whatever is in the Java instruction variables
      instruction.setOffset(currentOffset);
      
      // find the length of this instruction
      int currentLength = instruction.getLength();
      
      // adjust branch count for any branch usages where branch locations
      // and branch offsets are used
      instruction.adjustForInsertion(newInstruction.getOffset(),newInstruction.getLength(),true);
      
      // if the new instruction's length is not the same
      // then more adjustments must be made to every reference
      // due to the change in byte offses
      if(previousLength!=currentLength) {
        
        // find the difference in bytes of the previous and current instruction
        int adjustBy = currentLength-previousLength;
        
        // adjust all branch and offset references
        for(int m=0; m<instructionCount; m++) {
          InstructionInterface adjust = ((Instruction)instructions.elementAt(m)).getInstruction();
                  
          // adjust branch and offset references
          adjust.adjustForInsertion(instruction.getOffset(),adjustBy,true);
        }  
      }
      
      // record what occurred for handler tables
      if(handlers_count>0) {
        updateHandlerOffsets(handlerUpdated,previousOffset,currentOffset);
      }
      
      // The running offset uses the post-move length, so the following instructions stay
      // contiguous.
      currentOffset += currentLength;      
    }
        
    int attributesCount = attributes.size();
    
    // adjust attribute for instruction index addressing
    for(int i=0; i<attributesCount; i++) {
      ClassMethodCodeAttribute attribute = (ClassMethodCodeAttribute)attributes.elementAt(i);
      // Nested attributes, such as line tables, are shifted only by the inserted instruction's
      // length. Length changes from realignment are not applied to them.
      attribute.adjustForInsertion(newInstruction.getOffset(),newInstruction.getLength());
    }    
  }

  /**
   * This does nothing. Insertion adjustments for this attribute are made by insertInstructionAt.
   */
  public void adjustForInsertion(int instruction_offset, int instruction_length)
  {
    // package protection so see insertInstructionAt
  }

  /**<p>
   * Sets whether a branch adjustment should exclude a return instruction.</p>
   *
   * @param branchAdjustmentExcludesReturn
   */
  public void setBranchAdjustmentExcludesReturn(boolean branchAdjustmentExcludesReturn)
  {
    this.branchAdjustmentExcludesReturn = branchAdjustmentExcludesReturn;
  }

  /**<p>
   * Updates handler addresses as an instruction offset changes after adding a new instruction.</p>
   *
   * @param handlerUpdated
   * @param previousOffset
   * @param currentOffset
   */
  protected void updateHandlerOffsets(boolean[][] handlerUpdated, int previousOffset, int currentOffset)
  {
    // Only handler fields that exactly match the instruction's old offset are moved. A value that
    // matches no instruction start is left unchanged.
    for(int h=0; h<handlers_count; h++) {
      ClassMethodCodeHandler handler = (ClassMethodCodeHandler)handlers.elementAt(h);
      
      if(handlerUpdated[h][0]==false) {
        if(handler.getStartPC()==previousOffset) {
          handler.setStartPC(currentOffset);
          handlerUpdated[h][0] = true;
        }  
      }

      if(handlerUpdated[h][1]==false) {
        if(handler.getEndPC()==previousOffset) {
          handler.setEndPC(currentOffset);
          handlerUpdated[h][1] = true;
        }
      }
        
      if(handlerUpdated[h][2]==false) {
        if(handler.getHandlerPC()==previousOffset) {
          handler.setHandlerPC(currentOffset);
          handlerUpdated[h][2] = true;          
        }
      }        
    }  
  }

  /**
   * This returns null when no decoded instruction starts exactly at offset. It requires
   * instructions to have been decoded.
   */
  public InstructionInterface findInstruction(int offset)
  {
    InstructionInterface foundInstruction = null;
    for(int k=0; k<instructions.size(); k++) {
      InstructionInterface instruction = ((Instruction)instructions.elementAt(k)).getInstruction();
      if(instruction.getOffset()==offset) {
        foundInstruction = instruction;
        break;
      }
    }
    
    return foundInstruction;
  }
  
  /**
   * This returns 0 when there is no LineNumberTable or the offset comes before the first entry.
   * Only the first table found is used.
   */
  public int getLineNumber(InstructionInterface instruction)
  {
    int lineNumber = 0;
    
    // look for correct line number
    for(int k=0; k<attributes.size(); k++) {
      ClassMethodCodeAttribute codeAttribute = (ClassMethodCodeAttribute)attributes.elementAt(k);
      AttributeInterface attribute = codeAttribute.getAttribute();
      
      // look for line number table attribute for actual line number
      if(attribute instanceof ClassMethodCodeLineNumberTable) {
        lineNumber = ((ClassMethodCodeLineNumberTable)attribute).getLineForOffset(instruction.getOffset());
        break;
      }
    }
    
    return lineNumber;    
  }

  /**
   * This returns null when the method has no LineNumberTable attribute.
   */
  public ClassMethodCodeLineNumberTable getLineNumberTable()
  {
    ClassMethodCodeLineNumberTable lineNumberTable = null;
    
    // look for the line number table
    for(int k=0; k<attributes.size(); k++) {
      ClassMethodCodeAttribute codeAttribute = (ClassMethodCodeAttribute)attributes.elementAt(k);
      AttributeInterface attribute = codeAttribute.getAttribute();

      // look for line number table attribute
      if(attribute instanceof ClassMethodCodeLineNumberTable) {
        lineNumberTable = (ClassMethodCodeLineNumberTable)attribute;
        break;
      }
    }
    
    return lineNumberTable;    
  }
}
