package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Class attributes are sections of information that make up the class file.
 */
public class ClassAttribute
{
  // constantPool is a reference to the constant pool of the classfile.
  Vector constantPool;

  // Index to name of this attribute in the constant pool.
  short attribute_name_index;

  // Number of bytes that follow in this attribute.
  int bytes_count;

  // The bytes that make up this attribute.
  byte[] bytes;

  /**
   * Create attribute with constant pool as context.
   */
  public ClassAttribute(Vector constantPool) {
    this.constantPool = constantPool;
  }

  /**
   * Read the standard information, but skip over attribute-specific stuff
   * and skip over the bytes of the attribute.
   */
  public void read(DataInputStream ds) throws IOException {
    attribute_name_index = ds.readShort();
    bytes_count = ds.readInt();
    bytes = new byte[bytes_count];
    // A single read may return fewer than bytes_count bytes, and the shortfall is not checked.
    ds.read(bytes, 0, bytes_count);
  }

  /**
   * Write the attribute standard information and then write the bytes.
   */
  public void write(DataOutputStream ds) throws IOException {
    ds.writeShort(attribute_name_index);
    ds.writeInt(bytes_count);
    // The stored bytes_count is written back, so the array must hold at least that many bytes.
    ds.write(bytes, 0, bytes_count);
  }
}
