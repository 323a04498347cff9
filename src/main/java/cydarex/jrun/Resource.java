package cydarex.jrun;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An interface representing a physical resource and defines methods used for
 * manipulating the resource.
 * <p/>
 * JRun uses Resource objects any time it is trying to read/write arbitrary data.
 * All resources, either stored locally or on a remote system <i>must</i> implement
 * this interface to expose their physical manifistations to the system.
 * <p/>
 * Each JRun resource can be reference by either a real path or a virtual path. This
 * prohibits direct access to the resource and it it up to the customer to work with
 * the underlying object. <b>DO NOT</b> make any assumptions as to the nature of the
 * underlying resource! You also should <b>NEVER</b> cast any object that implements
 * this interface to a derived class and use a subclass's methods or attributes!
 * <p/>
 *
 */
public interface Resource
{
  /**
   * Returns the name of this resource.
   * <p/>
   *
   * @return The name of this resource.
   */
  public String getName();

  /**
   * Returns an InputStream that any application can use to read the data from this
   * resource.
   * <p/>
   * The stream may be implemented using a local or remote resource.
   * <p/>
   *
   * @return An InputStream that can be used to read data from this resource.
   */
  public InputStream getInputStream() throws IOException;

  /**
   * Returns an OutputStream that any application can use to store data to this
   * resource.
   * <p/>
   * The stream may be implemented using a local or remote resource.
   * <p/>
   *
   * @return An OutputStream that can be used to store data to this resource.
   */
  public OutputStream getOutputStream() throws IOException;

  /**
   * Returns the time this resource was last modified.
   * <p/>
   *
   * @return The time this resource was last modified.
   */
  public long getLastModified();

  /**
   * Returns the size of this resource.
   * <p/>
   *
   * @return The size of this resource.
   */
  public long getSize();

  /**
   * This method will move this resource to the specified path.
   * <p/>
   *
   * @param realPath The path to move this resource to.
   */
  public void renameTo(String realPath) throws IOException;

  /**
   * Delete this resource.
   * <p/>
   */
  public void delete() throws IOException;

  /**
   * Tests if this resource exists.
   * <p/>
   *
   * @return true if the resource exists.
   */
  public boolean exists();

  /**
   * Tests if this resource can be written to.
   * <p/>
   *
   * @return true if this resource can be written to.
   */
  public boolean isWritable();

  /**
   * Tests if this resource can be read from.
   * <p/>
   *
   * @return true if this resource can be reads from.
   */
  public boolean isReadable();

  /**
   * Returns the real path of this resource.
   * <p/>
   * This represents the physical location of this resource and may or may not correspond to a
   * file on the local file system.
   * <p/>
   *
   * @return The real path of this resource.
   */
  public String getRealPath();
};
