/*
 * Provides an in-memory container that has no backing storage and holds only its own name, flags
 * and timestamp. Child containers are created through the name space's containsName and bindName,
 * while children added through addResource live in the inherited table. Byte streams, resource
 * creation and self-deletion always raise an IOException carrying a localised "unsupported"
 * message.
 */
package cydarex.jrun.resource;

import cydarex.jrun.Resource;
import cydarex.jrun.ResourceContainer;
import cydarex.jrun.util.RB;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public class DefaultResourceContainer extends AbstractResourceContainer {

    private long _size;
    private String _name = "";
    private boolean _exists = true;
    private boolean _writable = true;
    private boolean _readable = true;
    private String _realPath = "";
    /**
     * Replaced by the current time in the named constructor, which the no-argument constructor
     * also runs, so -1 is never visible to callers.
     */
    private long _lastModified = -1;
    
    public DefaultResourceContainer() {
        this("");
    }

    public DefaultResourceContainer(String name) {
        _name = name;
        _lastModified = System.currentTimeMillis();
    }

    /**
     * Synchronized so that two threads cannot both pass the containsName check for the same name
     * before either has bound it.
     */
    public synchronized ResourceContainer createResourceContainer(String name) throws java.io.IOException {
        
        // A name already known to the name space raises an IOException instead of replacing the
        // existing binding.
        if (containsName(name)) {
            throw new IOException(RB.getString(this, 
                                               "DefaultResourceContainer.AlreadyExists", 
                                               name));
        }
        
        DefaultResourceContainer container = 
            new DefaultResourceContainer(name);
        
        bindName(name, container);        
        return container;
    }
    
    public Resource createResource(String name) throws java.io.IOException {
        throw new IOException(RB.getString(this, "Resource.Unsupported"));
    }
    

	public long getSize()  {
        return _size;
    }
    
    public java.lang.String getName()  {
        return _name;
    }
    
    public java.lang.String getRealPath()  {
        return _realPath;
    }
    
    /**
     * Returns null for every path, since the container has no location on disk.
     */
    public java.lang.String getRealPath(String path)  {
       return null;
    }
    
    /**
     * Only the stored name changes; nothing outside this object is renamed, and the call never
     * throws.
     */
    public void renameTo(String filename) throws java.io.IOException  {
        _name = filename;
    }
    
    public void delete() throws java.io.IOException  {
        throw new IOException(RB.getString(this, "Resource.Unsupported"));
    }
    
    public boolean exists()  {
        return _exists;
    }
    
    public void setExists(boolean exists)  {
        _exists = exists;
    }
    
    public boolean isWritable()  {
        return _writable;
    }
    
    public void setWritable(boolean writable)  {
        _writable = writable;
    }
    
    public boolean isReadable()  {
        return _readable;
    }
    
    public void setReadable(boolean readable)  {
        _readable = readable;
    }
    
    public long getLastModified()  {
        return _lastModified;
    }
    
    public void setLastModified(long lastModified)  {
        _lastModified = lastModified;
    }

    public java.lang.String setRealPath(String path)  {
        return _realPath;
    }
    
    public InputStream getInputStream() throws IOException {
        throw new IOException(RB.getString(this, "Resource.Unsupported"));
    }
    
    public OutputStream getOutputStream() throws IOException {
        throw new IOException(RB.getString(this, "Resource.Unsupported"));
    }
    
    /**
     * Existence is checked with containsName, but removal goes through the inherited resource
     * table; a name that containsName does not know raises an IOException with the name in its
     * message.
     */
    public void delete(String resourceName) throws IOException {
        if (containsName(resourceName)) {
            removeResource(resourceName);
        }
        else {
            throw new IOException(RB.getString(this, 
                                               "DefaultResourceContainer.NoResource", 
                                               resourceName));
        }
    }
    
    public java.util.Enumeration getResourceNames() {
    	return new ResourceNameEnumeration(getResources());
    }
}
