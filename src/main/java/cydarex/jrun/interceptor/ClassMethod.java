package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A method object as part of a class file.
 */
public class ClassMethod
{
  // constantPool is a reference to the constant pool of the classfile.
  Vector constantPool;

  // Access flags for the method.
  short access_flags;

  // Index into the constant pool for the method name.
  short name_index;

  // Index into the constant pool for the method type.
  short type_index;

  // Number of attributes.
  short attributes_count;

  // Attributes for this method.
  Vector attributes = new Vector();

  /**
   * Create a new method in the context of a class file.
   */
  public ClassMethod(Vector constantPool) {
    this.constantPool = constantPool;
  }

  /**
   * Return access flags.
   */
  public short getAccessFlags() { return access_flags; }

  /**
   * Return the name string.
   */
  public String getName() {
    // Name and type are resolved through Util using the raw class-file indexes.
    return Util.getConstantUtf8(constantPool, name_index);
  }

  /**
   * Return the name index.
   */
  public short getNameIndex() { return name_index; }

  /**
   * Return the method type.
   */
  public String getType() {
    return Util.getConstantUtf8(constantPool, type_index);
  }

  /**
   * Return the type index.
   */
  public short getTypeIndex() { return type_index; }

  /**
   * Return the Code attribute.
   */
  public ClassMethodAttribute getCodeAttribute() {
    ClassMethodAttribute ret = null;

    // Only the first Code attribute is returned; the result is null if the method has none.
    int size = attributes.size();
    for (int i = 0; i < size; ++i) {
      ClassMethodAttribute cma = (ClassMethodAttribute)attributes.elementAt(i);
      if (cma.isCode()) {
        ret = cma;
        break;
      }
    }

    return ret;
  }

  /**
   * Read the method info from a stream.
   */
  public void read(DataInputStream ds) throws IOException {
    access_flags = ds.readShort();
    name_index = ds.readShort();
    type_index = ds.readShort();
    attributes_count = ds.readShort();

    for (int i = 0; i < attributes_count; ++i) {
      ClassMethodAttribute cfa = new ClassMethodAttribute(constantPool);
      cfa.read(ds);
      attributes.addElement(cfa);
    }
  }

  /**
   * Write the method to a stream.
   *
   * @param ds is the stream to which to write.
   */
  public void write(DataOutputStream ds) throws IOException {
    ds.writeShort(access_flags);
    ds.writeShort(name_index);
    ds.writeShort(type_index);
    // The original count is written, so it must match the size of attributes.
    ds.writeShort(attributes_count);

    // Write the attributes.
    for (int i = 0; i < attributes_count; ++i) {
      ClassMethodAttribute cma = (ClassMethodAttribute)attributes.elementAt(i);
      cma.write(ds);
    }
  }
}
