package cydarex.jrun.interceptor;

/**
 * <p>Constant pool string reference object.</p>
 *
 */
public class ConstantString extends BaseSingleIndexConstant {
  /**
   * <p>Create a string object.</p>
   */
  public ConstantString() {
    // Tag 8 is the string constant tag.
    tag = 8;
  }

  /**
   * <p>Create a string object.</p>
   * 
   * @param stringIndex - String index.
   */
  public ConstantString(short stringIndex) {
    this();
    // stringIndex points to a UTF8 constant that holds the characters.
    setIndex1(stringIndex);
  }

  /**
   * <p>Returns the string index of this object.</p>
   * 
   * @return - Constant pool string index.
   */
  public short getStringIndex() {
    return getIndex1();
  }
}
