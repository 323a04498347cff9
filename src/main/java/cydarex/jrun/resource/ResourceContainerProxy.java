package cydarex.jrun.resource;

import cydarex.jrun.Resource;
import cydarex.jrun.ResourceContainer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

/*
 * A very simple proxy of a ResourceContainer that users of this
 * class can override to provide
 * custom behavior for a subset of Resources contained within a master Resource.
 * @see ResourceContainer
 */ 
public class ResourceContainerProxy extends ResourceNameSpace 
{
    /**
     * Constructor - set the master resource container
     * later.
     */
    public ResourceContainerProxy()
    {
        // A null argument makes setResourceContainer install the Nil container, so every call
        // throws IllegalStateException until a real container is set.
        this.setResourceContainer(null);
    }

    /**
     * Construct a new ResourceContainer proxy for the given resource container.
     */
    public ResourceContainerProxy(ResourceContainer resource)
    {
        this.setResourceContainer(resource);
    }

    /**
     * Hook to set the master ResourceContainer once this instance
     * is already constructed. A null container is replaced by the
     * NilResourceContainer.
     */
    protected void setResourceContainer(ResourceContainer resource)
    {
        // Null is never stored, so the delegating methods below never hit a NullPointerException
        // on _container.
        if( null == resource)
            resource = NilResourceContainer.instance();

        this._container = resource;
    }


    // Proxied methods, passing everything straight on to my _container member field
    public ResourceContainer createResourceContainer(String name)
        throws IOException
    {
        // Every method below forwards to _container unchanged; subclasses override only what they
        // need to change.
        return this._container.createResourceContainer(name);
    }

    public Resource createResource(String name)
        throws IOException
    {
        return this._container.createResource(name);
    }

    public InputStream getInputStream()
        throws IOException
    {
        return this._container.getInputStream();
    }

    public OutputStream getOutputStream()
        throws IOException
    {
        return this._container.getOutputStream();
    }

    public long getLastModified()
    {
        return this._container.getLastModified();
    }

    public long getSize()
    {
        return this._container.getSize();
    }

    public void renameTo(String name)
        throws IOException
    {
        this._container.renameTo(name);
    }

    public void delete()
        throws IOException
    {
        this._container.delete();
    }

    public boolean exists()
    {
        return this._container.exists();
    }

    public boolean isWritable()
    {
        return this._container.isWritable();
    }

    public boolean isReadable()
    {
        return this._container.isReadable();
    }

    public String getName()
    {
        return this._container.getName();
    }

    public String getRealPath()
    {
        return this._container.getRealPath();
    }

    public String getRealPath(String name)
    {
        return this._container.getRealPath(name);
    }

    public boolean containsResource(String name)
    {
        return this._container.containsResource(name);
    }

    public Resource[] getResources()
    {
        return this._container.getResources();
    }

    public Resource getResource(String name)
    {
        return this._container.getResource(name);
    }

    public Resource getResource(int index)
    {
        return this._container.getResource(index);
    }

    public int getResourceCount()
    {
        return this._container.getResourceCount();
    }

    public Enumeration getResourceNames()
    {
        return this._container.getResourceNames();
    }


    /**
     * The master ResourceContainer that supports this proxy
     */
    private ResourceContainer _container;
}
