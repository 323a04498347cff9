package cydarex.jrun.interceptor;

/**
 * <p>Constant pool Field reference object.</p>
 *
 */
public class ConstantFieldref extends BaseDoubleIndexConstant {
  /**
   * <p>Create a Field reference constant pool object.</p>
   */
  public ConstantFieldref() {
    // Tag 9 is the field reference constant tag.
    tag = 9;
  }

  /**
   * <p>Create a Field reference constant pool object.</p>
   * 
   * @param classIndex - Class index.
   * @param nameAndTypeIndex - Name and type index.
   */
  public ConstantFieldref(short classIndex, short nameAndTypeIndex) {
    this();
    // Index1 is the class and index2 is the name and type, matching the getters below.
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
