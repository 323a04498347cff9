package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * <p>Constant pool UTF8 object.</p>
 *
 */
public class ConstantUtf8 extends BaseConstant {
  /** Contents of the UTF8 object as a String object. */
  String value;

  /**
   * <p>Creates a UTF8 object.</p>
   */
  public ConstantUtf8() {
    // Tag 1 is the UTF8 constant tag. The tag is matched by name to Code attribute entries in
    // ClassMethodCodeAttribute.
    this.tag = 1;
  }

  /**
   * <p>Creates a UTF8 object with the given String value.</p>
   *
   * @param value String that will be converted into UTF8.
   */
  public ConstantUtf8(String value) {
    this();
    this.value = value;
  }

  /**
   * <p>Returns the String representation of this UTF8 object.</p>
   *
   * @return The contents of this UTF8 object as a String.
   */
  public String getString() {
    return this.value;
  }

  /**
   * <p>Reads in constant pool data from an input stream.</p>
   *
   * @param in Stream of data to read in.
   * @throws IOException Thrown if the object could not be read.
   */
  public void read(DataInputStream in)
    throws IOException {
    // The tag byte is not read here, so the caller must already have consumed it. readUTF reads
    // the 2-byte length and then modified UTF-8.
    this.value = in.readUTF();
  }

  /**
   * <p>Writes constant pool data to an output stream.</p>
   *
   * @param out Stream to write out data.
   * @throws IOException Thrown if the object could not be written.
   */
  public void write(DataOutputStream out)
    throws IOException {
    // Unlike read, write emits the tag first, so a read followed by a write produces the full
    // constant entry.
    out.writeByte(this.getTag());
    out.writeUTF(this.getString());
  }

  /**
   * <p>Converts this UTF8 object to a readable String representation.</p>
   *
   * @return String representation of this UTF8 object.
   */
  public String toString() {
    return this.value;
  }
}
