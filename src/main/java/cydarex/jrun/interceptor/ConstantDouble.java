package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * <p>Constant pool double object. It takes two pool slots; RawClass fills the second one.</p>
 *
 */
public class ConstantDouble extends BaseConstant {
  /** Raw IEEE 754 bits of the constant, kept as read so NaN payloads are written back unchanged. */
  long bits;

  /**
   * <p>Creates a double object.</p>
   */
  public ConstantDouble() {
    // Tag 6 is the class file constant tag for a double.
    this.tag = 6;
  }

  /**
   * <p>Creates a double object with the given value.</p>
   *
   * @param value Value of the constant.
   */
  public ConstantDouble(double value) {
    this();
    this.bits = Double.doubleToRawLongBits(value);
  }

  /**
   * <p>Returns the value of this constant.</p>
   */
  public double getValue() {
    return Double.longBitsToDouble(this.bits);
  }

  /**
   * <p>Reads the 8 value bytes; the caller has already consumed the tag.</p>
   */
  public void read(DataInputStream in)
    throws IOException {
    this.bits = in.readLong();
  }

  /**
   * <p>Writes the tag and the 8 value bytes.</p>
   */
  public void write(DataOutputStream out)
    throws IOException {
    out.writeByte(this.getTag());
    out.writeLong(this.bits);
  }

  public String toString() {
    return String.valueOf(getValue());
  }
}
