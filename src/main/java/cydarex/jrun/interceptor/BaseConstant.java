package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The base constant class for a constant-pool entry.
 */
public class BaseConstant implements ConstantInterface
{
  byte tag;

  /**
   * Tag byte that identifies the constant-pool entry kind; subclasses write it ahead of their
   * data.
   */
  public byte getTag() { return tag; }

  public void read(DataInputStream ds) throws IOException {
  }

  public void write(DataOutputStream ds) throws IOException {
  }
}
