package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Interfaces are implemented by classes.
 */
public class ClassInterface
{
  // constantPool is a reference to the constant pool of the classfile.
  Vector constantPool;

  // Class index of the interface name in the constant pool.
  short class_index;

  /**
   * Create an interface as part of a larger classfile.
   */
  public ClassInterface(Vector constantPool) {
    this.constantPool = constantPool;
  }

  /**
   * Get the name index.
   */
  public int getNameIndex() {
    short nameIdx = 0;
    if (class_index != 0) {
      // Pool indexes are 1-based with no null slot, so index n is at element n-1; 0 means none.
      nameIdx = ((ConstantClass)constantPool.elementAt(class_index - 1)).getNameIndex();
    }
    return nameIdx;
  }

  /**
   * Get the name.
   */
  public String getName() {
    String name = null;

    int nameIdx = getNameIndex();
    // A name index of 0 gives a null name.
    if (nameIdx != 0) {
      name = ((ConstantUtf8)constantPool.elementAt(nameIdx - 1)).getString();
    }
    return name;
  }

  /**
   * Read the interface index.
   */
  public void read(DataInputStream ds) throws IOException {
    // Read a single short for the class index.
    class_index = ds.readShort();
  }

  /**
   * Write the index.
   */
  public void write(DataOutputStream ds) throws IOException {
    ds.writeShort(class_index);
  }
}
