/*
 * Presents a directory entry of a jar as a resource container. Name, stream and status queries are
 * delegated to a JarEntryResource built for the same entry, and the real path is the owning jar's.
 * Creation and containment checks turn the child name into a full entry path by prefixing the
 * directory's entry name, then pass it to the owning JarResource.
 */
package cydarex.jrun.resource;

import cydarex.jrun.Resource;
import cydarex.jrun.ResourceContainer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;

/**
 * JarEntryDir wraps a directory ZipEntry to expose it as a resource container.
 */
class JarEntryDir extends AbstractResourceContainer {

    JarEntryResource _resource;
    JarResource _jar;
    
    JarEntryDir(ZipEntry entry, JarResource jar) {
        _resource = new JarEntryResource(entry, jar);
        _jar = jar;
    }

	public String getName()  {
        return _resource.getName();
    }

    public InputStream getInputStream() throws IOException {
        return _resource.getInputStream();
    }
    
    public String getRealPath()  {
        return _jar.getRealPath();
    }

    /**
     * The argument is ignored: every name inside a jar maps to the jar's own real path.
     */
    public String getRealPath(String name)  {
        return getRealPath();
    }
       
    public OutputStream getOutputStream() throws IOException {
        return _resource.getOutputStream();
    }
    
	public long getLastModified()  {
        return _resource.getLastModified();
    }

	public long getSize()  {
        return _resource.getSize();
    }

    public void renameTo(String filename) throws IOException {
        _resource.renameTo(filename);
    }

    public void delete() throws IOException {
        _resource.delete();        
    }

    public boolean exists()  {
        return _resource.exists();
    }

	public boolean isWritable()  {
        return _resource.isWritable();
    }
    
	public boolean isReadable()  {
        return _resource.isReadable();
    }

    public String toString() {
        return _resource.getName();
    }
    
    /**
     * The owning JarResource throws an IOException for creation, so this call always fails.
     */
    public ResourceContainer createResourceContainer(String name) throws IOException {
        name = fullyResolveChildName(name);
        return _jar.createResourceContainer(name);
    }
 
    public Resource createResource(String name) throws IOException {
        name = fullyResolveChildName(name);
        return _jar.createResource(name);
    }

    public boolean containsResource(String name) {
        name = fullyResolveChildName(name);
        return _jar.containsResource(name);
    }
    
    /**
     * Strips one leading slash and prefixes the name of the entry returned by the wrapped
     * resource's getZipEntry, which rescans the jar on each call.
     */
    private String fullyResolveChildName(String name) {
        if (name.startsWith("/")) {
            name = name.substring(1);
        }
        return _resource.getZipEntry().getName() + name;
    }
    
}
