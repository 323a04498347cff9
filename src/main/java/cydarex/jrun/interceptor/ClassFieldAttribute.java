package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A field attribute is usually an index into the constant pool giving
 * the value of the variable.
 */
public class ClassFieldAttribute
{
  // Name of the attribute.
  short attribute_name_index;

  // Number of bytes (should be 2.)
  int bytes_count;

  // Index into the constant pool for the constant value.
  short constant_value_index;

  /**
   * Read the field attribute.
   */
  public void read(DataInputStream ds) throws IOException {
    // Read the index into what is supposed to be the string
    // "ConstantValue" in the constant pool.
    attribute_name_index = ds.readShort();

    // Read the byte count, which should be 2.
    bytes_count = ds.readInt();

    // Read the index into the constant pool to the value itself.
    constant_value_index = ds.readShort();
  }

  /**
   * Write the field attribute to a stream.
   *
   * @param ds is the stream to which to write.
   */
  public void write(DataOutputStream ds) throws IOException {
    ds.writeShort(attribute_name_index);
    ds.writeInt(bytes_count);
    // Exactly the 2 index bytes are written, whatever bytes_count says.
    ds.writeShort(constant_value_index);
  }
}
