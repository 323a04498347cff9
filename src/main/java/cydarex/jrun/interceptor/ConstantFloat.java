package cydarex.jrun.interceptor;

/**
 * <p>Constant pool float object. Its 4 bytes are read and written as an integer's, so NaN
 * payloads are written back unchanged.</p>
 *
 */
public class ConstantFloat extends ConstantInteger {
  /**
   * <p>Creates a float object.</p>
   */
  public ConstantFloat() {
    // Tag 4 is the class file constant tag for a float.
    this.tag = 4;
  }

  public String toString() {
    // Any NaN prints as "NaN", though its stored bits keep the payload.
    return String.valueOf(Float.intBitsToFloat(this.value));
  }
}
