package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Fields are a class- or instance-variable declared in a class file.
 */
public class ClassField
{
  // Field access flags (public, private, protected, etc.)
  short access_flags;

  // Field name index in constant pool
  short name_index;

  // Type index of field in constant pool
  short type_index;

  // Number of attributes in the field
  short attributes_count;

  // Attributes.
  Vector attributes = new Vector();

  /**
   * Create a field object.
   */
  public ClassField() {
  }

  /**
   * Read the field stuff.
   */
  public void read(DataInputStream ds) throws IOException {
    // Read field data.
    access_flags = ds.readShort();
    // The fields follow class-file order: access flags, name, type, and then the attribute count.
    name_index = ds.readShort();
    type_index = ds.readShort();
    attributes_count = ds.readShort();

    // Run through the attributes and read them.
    for (int i = 0; i < attributes_count; ++i) {
      ClassFieldAttribute cfa = new ClassFieldAttribute();
      // Each attribute is read as a fixed constant-value layout, whatever its name.
      cfa.read(ds);
      attributes.addElement(cfa);
    }
  }

  /**
   * Write this to a stream.
   *
   * @param ds is the stream to which to write.
   */
  public void write(DataOutputStream ds) throws IOException {
    // Write the data.
    ds.writeShort(access_flags);
    ds.writeShort(name_index);
    ds.writeShort(type_index);
    // The count that was read is written back; elements added to attributes beyond it are not
    // written.
    ds.writeShort(attributes_count);

    // Run through the attributes and write them.
    for (int i = 0; i < attributes_count; ++i) {
      ClassFieldAttribute cfa = (ClassFieldAttribute)attributes.elementAt(i);
      cfa.write(ds);
    }
  }
}
