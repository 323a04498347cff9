package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This is a constant-pool entry that contains one index.
 */
public abstract class BaseSingleIndexConstant extends BaseConstant
{
  short index1;

  /**
   * Set the index.
   */
  public void setIndex1(short index1) {
    this.index1 = index1;
  }

  /**
   * Get the index.
   */
  public short getIndex1() { return index1; }

  /**
   * Read the index.
   */
  public void read(DataInputStream ds) throws IOException {
    // Only the index is read, because the tag byte has already been consumed by whoever picked
    // this class.
    index1 = ds.readShort();
  }

  /**
   * Write the index.
   */
  public void write(DataOutputStream ds) throws IOException {
    // The tag is written here, though read does not consume it, so the two are not symmetric.
    ds.writeByte(getTag());
    ds.writeShort(getIndex1());
  }

  /**
   * Get a string representation of this object.
   */
  public String toString() {
    return getClass().getName() + "[" + index1 + "]";
  }
}
