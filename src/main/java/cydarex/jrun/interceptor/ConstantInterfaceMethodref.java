package cydarex.jrun.interceptor;

/**
 * <p>Constant pool interface method reference object.</p>
 *
 */
public class ConstantInterfaceMethodref extends ConstantMethodref {
  /**
   * <p>Create an interface method reference object.</p>
   */
  public ConstantInterfaceMethodref() {
    // This runs after the superclass constructor has set tag 10, and replaces it with 11, the
    // interface method reference tag.
    tag = 11;
  }

  /**
   * <p>Create an interface method reference object.</p>
   *
   * @param classIndex - Class index.
   * @param nameAndTypeIndex - Name and type index.
   */
  public ConstantInterfaceMethodref(short classIndex, short nameAndTypeIndex) {
    this();
    setIndex1(classIndex);
    setIndex2(nameAndTypeIndex);
  }
}
