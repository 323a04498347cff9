package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This is a constant-pool entry that contains double indices.
 */
public abstract class BaseDoubleIndexConstant extends BaseSingleIndexConstant
{
  short index2;

  /**
   * Set the second index.
   */
  public void setIndex2(short index2) {
    this.index2 = index2;
  }

  /**
   * Get the second index.
   */
  public short getIndex2() { return index2; }

  /**
   * Read the double index.
   */
  public void read(DataInputStream ds) throws IOException {
    // The first index is read before the second, matching the order write emits them.
    super.read(ds);

    // The second index is read as a signed 16-bit value, so indexes above 32767 come back
    // negative.
    index2 = ds.readShort();
  }

  /**
   * Write the double index.
   */
  public void write(DataOutputStream ds) throws IOException {
    // The parent writes the tag and the first index, then the second index follows.
    super.write(ds);

    ds.writeShort(getIndex2());
  }

  /**
   * Get a string representation of this object.
   */
  public String toString() {
    return getClass().getName() + "[" + index1 + ":" + index2 + "]";
  }
}
