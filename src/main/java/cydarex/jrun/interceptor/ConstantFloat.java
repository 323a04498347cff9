package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * <p>Constant pool float object.</p>
 *
 */
public class ConstantFloat extends BaseConstant {
  /** Raw IEEE 754 bits of the constant, kept as read so NaN payloads are written back unchanged. */
  int bits;

  /**
   * <p>Creates a float object.</p>
   */
  public ConstantFloat() {
    // Tag 4 is the class file constant tag for a float.
    this.tag = 4;
  }

  /**
   * <p>Creates a float object with the given value.</p>
   *
   * @param value Value of the constant.
   */
  public ConstantFloat(float value) {
    this();
    this.bits = Float.floatToRawIntBits(value);
  }

  /**
   * <p>Returns the value of this constant.</p>
   */
  public float getValue() {
    return Float.intBitsToFloat(this.bits);
  }

  /**
   * <p>Reads the 4 value bytes; the caller has already consumed the tag.</p>
   */
  public void read(DataInputStream in)
    throws IOException {
    this.bits = in.readInt();
  }

  /**
   * <p>Writes the tag and the 4 value bytes.</p>
   */
  public void write(DataOutputStream out)
    throws IOException {
    out.writeByte(this.getTag());
    out.writeInt(this.bits);
  }

  public String toString() {
    return String.valueOf(getValue());
  }
}
