/*
 * Copies resources and container trees between resource hierarchies. copy chooses a strategy from
 * the runtime types: container into container recurses, a plain resource into a container lands
 * under the same name, and resource into resource copies bytes. copyTree copies each child of one
 * container into another, while copying a container itself first finds or makes a same-named child
 * in the target and copies into that. Byte copies stream through a 1024-byte buffer and close both
 * streams even when a read or write fails.
 */
package cydarex.jrun.resource;

import cydarex.jrun.Resource;
import cydarex.jrun.ResourceContainer;
import cydarex.jrun.util.RB;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utilities for working with resources &amp; resource containers.
 */
public class ResourceUtils
{
    private ResourceUtils()
    {
    }

    /**
     * Copy a Resource or ResourceContainer from one ResourceCollection to another.
     */
    public static void copy(Resource from, Resource to)
        throws IOException
    {
        // A container can only go into a container; copying one onto a plain resource throws
        // IllegalArgumentException.
        if(from instanceof ResourceContainer)
        {
            if(!(to instanceof ResourceContainer))
                throw new IllegalArgumentException(rb.getString("ResourceUtils.CantCopyResourceContainerToResource"));
            copyContainerToContainer((ResourceContainer)from, (ResourceContainer) to);
        }
        else if(to instanceof ResourceContainer)
            copyResourceToContainer(from, (ResourceContainer) to);
        else
            copyResource(from, to);
    }

    /**
     * Copy every Resource and ResourceContainer contained in one
     * ResourceContainer, with their contents, into another.
     */
    public static void copyTree(ResourceContainer from, ResourceContainer to)
        throws IOException
    {
        Resource resources[] = from.getResources();
        for(int i = 0; i < resources.length; i++)
            copy(resources[i], to);

    }

    private static void copyContainerToContainer(ResourceContainer from, ResourceContainer to)
        throws IOException
    {
        ResourceContainer toChild = null;

        // An existing child with the source's name is reused, so a second copy merges into the
        // same container; a plain resource with that name makes the copy fail.
        Resource resource = to.getResource(from.getName());
        if(resource != null)
        {
            if(resource instanceof ResourceContainer)
                toChild = (ResourceContainer)resource;
            else
                throw new IOException(rb.getString("ResourceUtils.ResourceContainerCopyFailed"));
        }
        else
        {
            toChild = to.createResourceContainer(from.getName());
        }

        Resource resources[] = from.getResources();
        for(int i = 0; i < resources.length; i++)
            copy(resources[i], toChild);
    }

    private static void copyResourceToContainer(Resource from, ResourceContainer to)
    throws IOException
    {
        // Looks up the target by the source's name: an existing resource is overwritten, and one
        // equal to the source is skipped, which avoids reading and writing the same resource.
        Resource parentResource = to.getResource(from.getName());
        Resource toResource = null;

        if(parentResource == null)
            toResource = to.createResource(from.getName());
        else if(parentResource.equals(from))
            return;
        else
            toResource = parentResource;

        InputStream from_is = from.getInputStream();
        try
        {
            OutputStream to_os = toResource.getOutputStream();
            try
            {
                byte buffer[] = new byte[1024];
                // read returns -1 at end of stream, and only the len bytes actually read are
                // written.
                for(int len = from_is.read(buffer); len != -1; len = from_is.read(buffer))
                    to_os.write(buffer, 0, len);
            }
            finally
            {
                // Output and input are each closed in their own finally, so both are closed even
                // when the copy throws.
                to_os.close();
            }
        }
        finally
        {
            from_is.close();
        }
    }

    private static void copyResource(Resource from, Resource to)
    throws IOException
    {
        // Skips copying a resource onto itself.
        if(from.equals(to))
            return;

        InputStream from_is = from.getInputStream();
        try
        {
            OutputStream to_os = to.getOutputStream();
            try
            {
                byte buffer[] = new byte[1024];
                for(int len = from_is.read(buffer); len != -1; len = from_is.read(buffer))
                    to_os.write(buffer, 0, len);
            }
            finally
            {
                to_os.close();
            }
        }
        finally
        {
            from_is.close();
        }
    }

    /**
     * Message bundle for the exception texts above.
     */
    private static RB rb = new RB("cydarex/jrun/resource/resource");
}
