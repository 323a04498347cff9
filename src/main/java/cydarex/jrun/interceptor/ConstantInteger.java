package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * <p>Constant pool integer object.</p>
 *
 */
public class ConstantInteger extends BaseConstant {
  /** The 4 value bytes. */
  int value;

  /**
   * <p>Creates an integer object.</p>
   */
  public ConstantInteger() {
    // Tag 3 is the class file constant tag for an integer.
    this.tag = 3;
  }

  /**
   * <p>Reads the 4 value bytes; the caller has already consumed the tag.</p>
   */
  public void read(DataInputStream in)
    throws IOException {
    // Big-endian, as DataInputStream reads; only the value is read, never the tag.
    this.value = in.readInt();
  }

  /**
   * <p>Writes the tag and the 4 value bytes.</p>
   */
  public void write(DataOutputStream out)
    throws IOException {
    // The tag goes first because write emits the whole entry, while read takes only the value.
    out.writeByte(this.getTag());
    out.writeInt(this.value);
  }

  public String toString() {
    return String.valueOf(this.value);
  }
}
