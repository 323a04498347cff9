package cydarex.jrun;

import java.io.IOException;
import java.util.Enumeration;

/**
 * An interface representing a physical grouping of resources and defines methods
 * used for manipulating that container.
 * <p/>
 * JRun uses ResourceContainer objects any time it needs to perform basic
 * actions on a grouping of resources.
 * All resource containers, either stored locally or on a remote system <i>must</i>
 * implement this interface to expose their physical manifistations to the system.
 * <p/>
 * Each JRun resource containe be referenced by either a real path or a virtual path.
 * This prohibits direct access to the container and it is up to the customer to work
 * with the underlying object. <b>DO NOT</b> make any assumptions as to the nature of
 * the underlying resource container! You also should <b>NEVER</b> cast any object
 * that implements this interface to a derived class and use a subclass's methods
 * or attributes!
 * <p/>
 *
 */
public interface ResourceContainer extends Resource
{
  /**
   * Returns an array containing all of the resources stored within this resource
   * container.
   * <p/>
   *
   * @return An array containing all of the resources within the container.
   */
  public Resource[] getResources();

  /**
   * Returns the resource from the container located at the specified index.  Since
   * resource containers may actually store real directories, these indices may well
   * be randomly ordered.
   * <p/>
   * Thus, this method <b>MAY</b> throw an exception if the entries are accessed
   * sequentually or otherwise.
   * <p/>
   *
   * @param index The index within the container of the resource to get.
   * @return The resource from the container located at the specified index.
   */
  public Resource getResource(int index);

  /**
   * Returns the number of resources contained within this resource container.
   * <p/>
   * This value can be used to tradetionally loop through the resources contained
   * within.  For each index (0 <= x < count), a resource can be obtained.  If a
   * <code>null</code> is returned, then that index has no associated resource
   * and should be skipped.
   * <p/>
   *
   * @return The number of resources contained within this container.
   */
  public int getResourceCount();

  /**
   * Returns the resource that corresponds to the specified path.
   * <p/>
   *
   * @return The resource with the specified path.
   */
  public Resource getResource(String path);

  /**
   * Creates a resource container using this resource container as a base resource.
   * <p/>
   *
   * @param path The path of the resource to create.
   * @return The new resource container.
   */
  public ResourceContainer createResourceContainer(String path) throws IOException;

  /**
   * Creates a resource using this resource container as a base resource.
   * <p/>
   *
   * @param path The path of the resource to create.
   * @return The new resource.
   */
  public Resource createResource(String path) throws IOException;

  /**
   * Check to see if this container contains the specified resource.
   * <p/>
   *
   * @return true if the specified resource exists in this resource container, otherwise false.
   */
  public boolean containsResource(String path);

  /**
   * Returns an enumeration containing the names of each resource in this resource container.
   * <p/>
   *
   * @return An enumeration containing the names of each resource in this resource container.
   */
  public Enumeration getResourceNames();

  /**
   * Returns a real path from the specified path, resolved against this container.
   * For example if you have the container "C:\windows" with the file example.txt in
   * it, then the call "getRealPath("example.txt")" would return "C:\windows\example.txt".
   * <p/>
   * This is provided to support an API that doesn't use resources.
   * <p/>
   *
   * @return The real path.
   */
  public String getRealPath(String path);
};
