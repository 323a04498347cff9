/*
 * Null-object ResourceContainer: a single shared instance whose every method, including the
 * protected setResourceContainer, throws IllegalStateException. ResourceContainerProxy puts it in
 * place of a null container, so a proxy without a master fails on its first call. Because
 * getResources, getResourceCount and getResourceNames throw too, code that walks a tree must not
 * reach this object expecting an empty container.
 */
package cydarex.jrun.resource;

import cydarex.jrun.Resource;
import cydarex.jrun.ResourceContainer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * A ResourceContainer implementation that throws IllegalStateExceptions
 * when any of its methods are invoked.
 */
public class NilResourceContainer
    implements ResourceContainer
{
    public static final NilResourceContainer INSTANCE = new NilResourceContainer();

    /**
     * Private, so INSTANCE is the only object of this class.
     */
    private NilResourceContainer() { }

    /**
     * Returns the same object as INSTANCE, typed as the interface.
     */
    public static ResourceContainer instance()
    {
        return INSTANCE;
    }

    /**
     * Creation throws as well, so nothing can be built beneath this object.
     */
    public ResourceContainer createResourceContainer(String name)
        throws IOException
    {
        throw new IllegalStateException();
    }

    public Resource createResource(String name)
        throws IOException
    {
        throw new IllegalStateException();
    }

    public InputStream getInputStream()
        throws IOException
    {
        throw new IllegalStateException();
    }

    public OutputStream getOutputStream()
        throws IOException
    {
        throw new IllegalStateException();
    }

    public long getLastModified()
    {
        throw new IllegalStateException();
    }

    public long getSize()
    {
        throw new IllegalStateException();
    }

    public void renameTo(String name)
        throws IOException
    {
        throw new IllegalStateException();
    }

    public void delete()
        throws IOException
    {
        throw new IllegalStateException();
    }

    public boolean exists()
    {
        throw new IllegalStateException();
    }

    public boolean isWritable()
    {
        throw new IllegalStateException();
    }

    public boolean isReadable()
    {
        throw new IllegalStateException();
    }

    public String getName()
    {
        throw new IllegalStateException();
    }

    public String getRealPath()
    {
        throw new IllegalStateException();
    }

    /**
     * Even a membership test throws rather than answering false.
     */
    public boolean containsResource(String name)
    {
        throw new IllegalStateException();
    }

    public Resource[] getResources()
    {
        throw new IllegalStateException();
    }
    
    public Resource getResource(String name)
    {
        throw new IllegalStateException();
    }

    public Resource getResource(int index)
    {
        throw new IllegalStateException();
    }

    public int getResourceCount()
    {
        throw new IllegalStateException();
    }

    public Enumeration getResourceNames()
    {
        throw new IllegalStateException();
    }

    public String getRealPath(String path)
    {
        throw new IllegalStateException();
    }

    protected void setResourceContainer(ResourceContainer resourceContainer)
    {
        throw new IllegalStateException();
    }
}
