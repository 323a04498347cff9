package cydarex.jrun.interceptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * <p>Interface for reading and writing constant pool objects.</p>
 *
 */
public interface ConstantInterface {
  /**
   * <p>Returns an identifying tag used to identify constant pool object types.</p>
   * 
   * @return Tag of the object as a byte.
   */
  public byte getTag();
  
  /**
   * <p>Reads in constant pool data from an input stream.</p>
   * 
   * @param in - Stream of data to read in.
   * @throws IOException - Thrown if the object could not be read.
   */
  public void read(DataInputStream in)
    throws IOException;
  
  /**
   * <p>Writes constant pool data to an output stream.</p>
   * 
   * @param out - Stream to write out data.
   * @throws IOException - Thrown if the object could not be written.
   */
  public void write(DataOutputStream out)
    throws IOException;
}
