package cydarex.jrun.interceptor;

import cydarex.jrun.util.RB;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Class method attributes are objects like "Code" and "Exceptions".
 */
public class ClassMethodAttribute
{
  // constantPool is a reference to the constant pool of the classfile.
  Vector constantPool;

  // Index into the constant pool for the name of this attribute.
  short attribute_name_index;

  // Number of bytes for this attribute.
  int bytes_count;

  // The attribute that was instantiated.
  AttributeInterface attribute;

  /**
   * Create a new method attribute in the context of a class file.
   */
  public ClassMethodAttribute(Vector constantPool) {
    this.constantPool = constantPool;
  }

  /**
   * Is this attribute a Code attribute?
   */
  public boolean isCode() {
    return (attribute instanceof ClassMethodCode);
  }

  /**
   * Return the attribute object.
   */
  public AttributeInterface getAttribute() { return attribute; }

  /**
   * Read an attribute from a stream.
   */
  public void read(DataInputStream ds) throws IOException {
    // Any attribute-specific data is read after these two fields.
    attribute_name_index = ds.readShort();
    bytes_count = ds.readInt();

    // According to what the name of the attribute is supposed to be,
    // make an attribute object.
    ConstantInterface ci =
      (ConstantInterface)constantPool.elementAt(attribute_name_index - 1);
    String buf = null;
    if (ci instanceof ConstantUtf8) {
      buf = ((ConstantUtf8)ci).getString();
    }
    else if (ci instanceof ConstantString) {
      short strIdx = ((ConstantString)ci).getStringIndex();
      buf = ((ConstantUtf8)constantPool.elementAt(strIdx - 1)).getString();
    }
    else {
      throw new IOException(RB.getString(this, "ClassMethodAttribute.InvalidMethod", ci));
    }

    if (buf.equals("Exceptions")) {
      attribute = new ClassMethodExceptions(constantPool);
    }
    else if (buf.equals("Code")) {
      attribute = new ClassMethodCode(constantPool);
    }
    else {
      // An unknown attribute is given the length it declared so that its body can be skipped or
      // copied.
      attribute = new ClassMethodUnknownAttribute(constantPool, bytes_count);
    }
    attribute.read(ds);
  }

  /**
   * Write an attribute to a stream.
   *
   * @param ds is the stream to which to write.
   */
  public void write(DataOutputStream ds) throws IOException {
    // Write the name and attribute length.
    ds.writeShort(attribute_name_index);
    // The length is recomputed from the attribute object so that code changes made through
    // adjustForInsertion are reflected.
    ds.writeInt(attribute.getLength());

    // Write the data.
    attribute.write(ds);
  }
}
