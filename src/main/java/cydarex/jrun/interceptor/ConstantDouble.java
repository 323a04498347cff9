package cydarex.jrun.interceptor;

/**
 * <p>Constant pool double object. Its 8 bytes are read and written as a long's, so NaN payloads
 * are written back unchanged; like a long it takes two pool slots.</p>
 *
 */
public class ConstantDouble extends ConstantLong {
  /**
   * <p>Creates a double object.</p>
   */
  public ConstantDouble() {
    // Tag 6 is the class file constant tag for a double.
    this.tag = 6;
  }

  public String toString() {
    // Any NaN prints as "NaN", though its stored bits keep the payload.
    return String.valueOf(Double.longBitsToDouble(this.value));
  }
}
