package cydarex.jrun.interceptor;

/**
 * <p>Constant pool class reference object.</p>
 *
 */
public class ConstantClass extends BaseSingleIndexConstant {
  /**
   * <p>Create a class reference object.</p>
   */
  public ConstantClass() {
    // Tag 7 is the class file constant tag for a class reference.
    tag = 7;
  }

  /**
   * <p>Create a class reference object.</p>
   * 
   * @param nameIndex - Name index number in constant pool.
   */
  public ConstantClass(short nameIndex) {
    this();
    // nameIndex points to a UTF8 constant that holds the class name.
    setIndex1(nameIndex);
  }

  /**
   * <p>Returns the name index number of this object.</p>
   * 
   * @return - Constant pool name index.
   */
  public short getNameIndex() {
    return getIndex1();
  }
}
