/*
 * Wraps one attribute nested in a method's Code attribute. read looks up the name index in the
 * shared constant pool, builds a line number or local variable table for a matching name, and lets
 * that object read the body. A StackMapTable body is skipped and leaves attribute null, which the
 * enclosing code reader uses to drop the entry; any other name throws. write, getLength and
 * adjustForInsertion all need a non-null attribute, so they apply only to kept entries.
 */
package cydarex.jrun.interceptor;

import cydarex.jrun.util.RB;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * <p>Represents an attribute that can be set as part of the Code attribute for a method.</p>
 */
public class ClassMethodCodeAttribute
{
  /// attribute_name_index
  short attribute_name_index;

  /// bytes_count
  int bytes_count;

  AttributeInterface attribute;

  /// constantPool
  Vector constantPool;
  
  public ClassMethodCodeAttribute(Vector constantPool)
  {
    this.constantPool = constantPool;
  }

  public AttributeInterface getAttribute()
  {
    return attribute;
  }

  public int getLength()
  {
    // Adds 6 for the 2-byte name index and 4-byte length that precede the body.
    return (attribute.getLength()+6);
  }

  public void read(DataInputStream in)
    throws IOException
  {
    attribute_name_index = in.readShort();
    bytes_count = in.readInt();
    
    // Constant pool indices start at 1 while the vector starts at 0, so index 5 maps to element 4.
    ConstantInterface ci = (ConstantInterface)constantPool.elementAt(((int)attribute_name_index)-1);
    
    // ensure that constant is utf8
    if(ci instanceof ConstantUtf8) {
      String constantName = ((ConstantUtf8)ci).getString();

      if(constantName.equals("LineNumberTable")) {
        attribute = new ClassMethodCodeLineNumberTable(constantPool);
      }
      else if(constantName.equals("LocalVariableTable")) {
        attribute = new ClassMethodCodeLocalVariableTable(constantPool);
      }
      else if(constantName.equals("StackMapTable")) {
        // Dropped: the class is written as version 50 at most, which the JVM verifies without it.
        in.skipBytes(bytes_count);
        return;
      }
      else {
        throw new IOException(RB.getString(this,"ClassMethodCodeAttribute.InvalidCodeName",constantName));
      }
    }
    else {
      throw new IOException(RB.getString(this,"ClassMethodCodeAttribute.InvalidCode",ci));
    }

    attribute.read(in);
  }

  public void write(DataOutputStream out)
    throws IOException
  {
    out.writeShort(attribute_name_index);
    // The length comes from the attribute rather than the stored bytes_count, so it follows
    // changes made after reading.
    out.writeInt(attribute.getLength());

    attribute.write(out);
  }

  public void adjustForInsertion(int instruction_offset, int instruction_length)
  {
    attribute.adjustForInsertion(instruction_offset,instruction_length);
  }
}
