/*
 * Resolves and creates slash-separated paths inside one root ResourceContainer by walking it one
 * segment at a time. getResource uses the static resolvePath, which recurses one level per
 * segment; createResource walks with a tokenizer and makes missing intermediate containers on the
 * way; getRealPath descends as far as existing containers go and lets the deepest one map the
 * rest. Each entry point treats "/" as the root itself and strips one leading and one trailing
 * slash before walking.
 */
package cydarex.jrun.resource;

import cydarex.jrun.Resource;
import cydarex.jrun.ResourceContainer;
import cydarex.jrun.ResourceManager;
import cydarex.jrun.util.RB;

import java.io.IOException;
import java.util.StringTokenizer;

public class ResourceContainerManager 
    implements ResourceManager
{
    /**
     * The root container every path is resolved against; set once in the constructor.
     */
    private ResourceContainer _container;

    public ResourceContainerManager(ResourceContainer container)
    {
        _container = container;
    }

    public Resource getResource(String path)
    {
        return ResourceContainerManager.resolvePath(path, _container);
    }

    public Resource createResource(String path)
        throws IOException
    {
        // The root already exists, so it is returned instead of creating anything.
        if(path.equals("/"))
            return _container;

        Resource result = null;
        path = ResourceContainerManager.trimLeadingAndTrailingSlashes(path);

        // drill to find parent, creating it if need be
        ResourceContainer currentContainer = _container;
        StringTokenizer tokenizer = new StringTokenizer(path, "/");

        // do drilldown
        for(;;)
        {
            // Reached only when the path has no segments, such as "" or "//" after trimming,
            // because the loop otherwise ends on the last segment.
            if(!tokenizer.hasMoreTokens())
                throw new java.lang.IllegalStateException();

            String token = tokenizer.nextToken();
            if(tokenizer.hasMoreTokens())
            {
                // use existing or create new
                Resource currentResource = currentContainer.getResource(token);
                if(currentResource == null && tokenizer.hasMoreTokens())
                    currentResource = currentContainer.createResourceContainer(token);
                
                if(currentResource instanceof ResourceContainer)
                    currentContainer = (ResourceContainer)currentResource;
                else
                    throw new IOException(RB.getString(this, "ResourceContainerManager.PathCollision", path));

            }
            else
            {
                // The last segment is created inside the deepest container; whether an existing
                // one is refused is left to that container.
                result = currentContainer.createResource(token);
                break;
            }
        }

        return result;
    }

    public ResourceContainer getRootResourceContainer()
    {
        return _container;
    }

    /**
     * Returns the resource at path below container, or null when a segment is missing or names a
     * non-container. For "a/b/c" it fetches "a" from container, then resolves "b/c" inside it,
     * then "c" inside that.
     */
    public static Resource resolvePath(String path, ResourceContainer container)
    {
        if(path.equals("/"))
            return container;

        Resource result = null;
        path = ResourceContainerManager.trimLeadingAndTrailingSlashes(path);

        // single name directly below the container
        if(path.indexOf('/') == -1)
        {
            result = container.getResource(path);
            if(result != null)
                return result;
        }

        // drill to find parent
        String rootName = getRootName(path);
        ResourceContainer parent = null;
        Resource resource = container.getResource(rootName);

        // Anything that is not a ResourceContainer, including null, ends the walk with a null
        // result.
        if(resource instanceof ResourceContainer)
            parent = (ResourceContainer) container.getResource(rootName);

        // drilldown
        if(parent == null)
            result = null;
        else
            result = resolvePath(trimRootName(path), parent);

        return result;
    }

    /**
     * For "a/b/x.jsp" where "a" and "a/b" are containers but "x.jsp" is not, the container for
     * "a/b" is asked for the real path of "/x.jsp"; if every segment is a container, that last
     * container's own real path is returned.
     */
    public String getRealPath(String path)
    {
        if(path.equals("/"))
            return this._container.getRealPath(path);

        ResourceContainer currentContainer = this._container;
        String result;
        path = ResourceContainerManager.trimLeadingAndTrailingSlashes(path);

        StringTokenizer tokenizer = new StringTokenizer(path, "/");

        for(;;)
        {
            if(!tokenizer.hasMoreTokens())
            {
                result = currentContainer.getRealPath();
                break;
            }

            String token = tokenizer.nextToken();

            Resource currentResource = currentContainer.getResource(token);

            if(currentResource instanceof ResourceContainer)
                currentContainer = (ResourceContainer)currentResource;
            else
            {
                // hand the remaining path to the deepest existing container
                StringBuffer buffer = new StringBuffer("/");
                buffer.append(token);
                while(tokenizer.hasMoreTokens())
                {
                    token = tokenizer.nextToken();
                    buffer.append('/').append(token); 
                }

                result = currentContainer.getRealPath(buffer.toString());
                break;
            }
        }

        return result;
    }


    /////////////////////////////////////////////////////////////////////////
    // Private methods
    /////////////////////////////////////////////////////////////////////////

    private static String getRootName(String path)
    {
        // For "a/b/c" returns "a"; a name with no slash is returned whole.
        int i = path.indexOf('/');

        if(i == -1)
            return path;
        else
            return path.substring(0, i);
    }

    /**
     * For "a/b/c" returns "b/c"; returns null when there is no slash.
     */
    private static String trimRootName(String path)
    {
        int i = path.indexOf('/');

        if(i == -1)
            return null;
        else
            return path.substring(i + 1);

    }

    /**
     * Strip leading or trailing '/'
     */
    private static String trimLeadingAndTrailingSlashes(String name)
    {
        // Only one slash is removed at each end, so "//a" becomes "/a".
        if(name.startsWith("/"))
            name = name.substring(1);
        if(name.endsWith("/"))
            name = name.substring(0, name.length() - 1);
        return name;
    }

}
