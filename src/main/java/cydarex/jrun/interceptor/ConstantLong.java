package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * <p>Constant pool long object. It takes two pool slots; RawClass fills the second one.</p>
 *
 */
public class ConstantLong extends BaseConstant {
  /** The 8 value bytes. */
  long value;

  /**
   * <p>Creates a long object.</p>
   */
  public ConstantLong() {
    // Tag 5 is the class file constant tag for a long.
    this.tag = 5;
  }

  /**
   * <p>Reads the 8 value bytes; the caller has already consumed the tag.</p>
   */
  public void read(DataInputStream in)
    throws IOException {
    // Eight big-endian bytes, as DataInputStream reads; only the value is read, never the tag.
    this.value = in.readLong();
  }

  /**
   * <p>Writes the tag and the 8 value bytes.</p>
   */
  public void write(DataOutputStream out)
    throws IOException {
    // The tag goes first because write emits the whole entry, while read takes only the value.
    out.writeByte(this.getTag());
    out.writeLong(this.value);
  }

  public String toString() {
    return String.valueOf(this.value);
  }
}
