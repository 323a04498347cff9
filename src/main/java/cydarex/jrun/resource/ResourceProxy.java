/*
 * Subclasses such as VirtualResource override single methods and inherit the forwarding of the
 * rest. Because setResource replaces null, _resource is never null after construction, and calls
 * on a proxy with no target fail with IllegalStateException from NilResource.
 */
package cydarex.jrun.resource;

import cydarex.jrun.Resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Proxy (delegate) implementation of Resource. Every call is passed on
 * to the wrapped Resource, or to the NilResource when none is set.
 */
public class ResourceProxy
    implements Resource
{
    // delegate constructor
    public ResourceProxy()
    {
        // Starts with the placeholder; a subclass can install the real target later through
        // setResource.
        this.setResource(NilResource.instance());
    }

    public ResourceProxy(Resource resource)
    {
        this.setResource(resource);
    }

    // delegate methods
    protected void setResource(Resource resource)
    {
        // Replacing null here is what lets the forwarding methods below skip null checks.
        if( null == resource )
            resource = NilResource.instance();
        this._resource = resource;
    }

    // delegate methods
    public InputStream getInputStream()
        throws IOException
    {
        return this._resource.getInputStream();
    }

    public OutputStream getOutputStream()
        throws IOException
    {
        return this._resource.getOutputStream();
    }

    public long getLastModified()
    {
        return this._resource.getLastModified();
    }

    public long getSize()
    {
        return this._resource.getSize();
    }

    public void renameTo(String name)
        throws IOException
    {
        this._resource.renameTo(name);
    }

    public void delete()
        throws IOException
    {
        this._resource.delete();
    }

    public boolean exists()
    {
        return this._resource.exists();
    }

    public boolean isWritable()
    {
        return this._resource.isWritable();
    }

    public boolean isReadable()
    {
        return this._resource.isReadable();
    }

    public String getName()
    {
        return this._resource.getName();
    }

    public String getRealPath()
    {
        return this._resource.getRealPath();
    }

    /**
     * Target of every forwarded call; changed only through setResource.
     */
    private Resource _resource;
}
