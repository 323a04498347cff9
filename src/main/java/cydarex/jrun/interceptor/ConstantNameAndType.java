package cydarex.jrun.interceptor;

/**
 * <p>Constant pool name and type object.</p>
 *
 */
public class ConstantNameAndType extends BaseDoubleIndexConstant {
  /**
   * <p>Create name and type reference object.</p>
   */
  public ConstantNameAndType() {
    // Tag 12 is the name and type constant tag.
    tag = 12;
  }

  /**
   * <p>Create a name and type reference object.</p>
   * 
   * @param nameIndex - Name index.
   * @param typeIndex - Type index.
   */
  public ConstantNameAndType(short nameIndex, short typeIndex) {
    this();
    // Index1 is the name and index2 is the descriptor.
    setIndex1(nameIndex);
    setIndex2(typeIndex);
  }

  /**
   * <p>Returns the name index of this object.</p>
   * 
   * @return - Constant pool name index.
   */
  public short getNameIndex() {
    return getIndex1();
  }
 
  /**
   * <p>Returns the type index of this object.</p>
   * 
   * @return - Constant pool type index.
   */
  public short getTypeIndex() {
    return getIndex2();
  }
}
