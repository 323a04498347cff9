package cydarex.jrun.interceptor;

/**
 * <p>Constant pool method reference object.</p>
 *
 */
public class ConstantMethodref extends BaseDoubleIndexConstant {
  /**
   * <p>Create a Method reference object.</p>
   */
  public ConstantMethodref() {
    // Tag 10 is the method reference constant tag.
    tag = 10;
  }

  /**
   * <p>Create a Method reference object.</p>
   *
   * @param classIndex - Class index.
   * @param nameAndTypeIndex - Name and type index.
   */
  public ConstantMethodref(short classIndex, short nameAndTypeIndex) {
    this();
    // Index1 is the class and index2 is the name and type. The interface subclass uses the same
    // layout.
    setIndex1(classIndex);
    setIndex2(nameAndTypeIndex);
  }

  /**
   * <p>Returns the class index of this object.</p>
   *
   * @return - Constant pool class index.
   */
  public short getClassIndex() {
    return getIndex1();
  }

  /**
   * <p>Returns the name and type index of this object.</p>
   * 
   * @return - Constant pool name and type index.
   */
  public short getNameAndTypeIndex() {
    return getIndex2();
  }
}
