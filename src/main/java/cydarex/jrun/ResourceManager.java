package cydarex.jrun;

import java.io.IOException;

/**
 * An interface representing a resource manager. These can be used to get access to
 * local and remote file systems. The local file system is most often used.
 * <p/>
 * Resource managers do not MANAGE actual resources. On the contrary, they only
 * give access to validate resources. This allows JRun to know what resources can
 * be accessed by its applications.
 * <p/>
 *
 */
public interface ResourceManager
{
  /**
   * Returns a resource for the specified path.
   * <p/>
   * This will return null if no resource exists for the specified path. Otherwise, an object
   * representing a physical resource is returned.
   * <p/>
   *
   * @param path The path of the resource.
   * @return The resource for the specified path, null if no such resource exists.
   */
  public Resource getResource(String path);

  /**
   * Creates a new resource.
   * <p/>
   *
   * @param path The path with which to create the resource.
   * @return The newly-created resource.
   */
  public Resource createResource(String path) throws IOException;

  /**
   * Returns the root resource container associated with this resource manager.
   * <p/>
   *
   * @return The root resource container.
   */
  public ResourceContainer getRootResourceContainer();

  /**
   * Returns the physical location of the resource at the specified path.
   * <p/>
   * The methods on the Resource interface and its descendants provide a more
   * generic interface for working with resources and should be preferred.
   * <p/>
   *
   * @param path The path of the resource.
   * @return The physical location of the resource.
   */
  public String getRealPath(String path);
};
