/*
 * Exposes a local file-system directory through the resource container interface, reading the disk
 * on each call rather than caching children. Child lookups build a File under this directory and
 * accept it only if it exists and its canonical path stays inside the directory's canonical path.
 * Listing wraps each child as a LocalFile or a nested LocalDirectory, and creation methods return
 * wrappers over new File objects. Equality and hashing follow the underlying File.
 */
package cydarex.jrun.resource;

import cydarex.jrun.Resource;
import cydarex.jrun.ResourceContainer;
import cydarex.jrun.util.RB;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * LocalDirectory wraps a local directory to expose through the 
 * ResourceContainer interface.
 */
public class LocalDirectory extends ResourceNameSpace {

    private File _file;
    private String _filename;
        
    public LocalDirectory(File dir) {
        _file = dir;
        _filename = dir.getAbsolutePath();
    }
    
    /**
     * Creates a LocalDirectory from a path; the File is created lazily.
     */
    public LocalDirectory(String filename) {
        // Only the path is stored; getFile builds the File on first use.
        _filename = filename;
    }
    
    public String getName() {
        return getFile().getName();
    }
    
    public String getRealPath()  {
        
        try {
            return getFile().getCanonicalPath();
        }
        catch (IOException e) {
            return getFile().getAbsolutePath();
        }
    }

    /**
     * A slash is added when missing, so for a directory "/srv/app", "WEB-INF" and "/WEB-INF" both
     * resolve to the canonical form of "/srv/app/WEB-INF"; the absolute path is the fallback when
     * canonicalisation fails.
     */
    public String getRealPath(String path)  {
        if (!path.startsWith("/")) {
            path = 	"/" + path;
        }
        
        String mainPath = getFile().getAbsolutePath();
        File file = new File(mainPath + path);
        
        try {
            return file.getCanonicalPath();   
        }
        catch (IOException e) {
            return file.getAbsolutePath();
        }
    }
    
    /**
     * The directory is listed again on each call, so an index refers to the current listing only,
     * and File.list gives no guaranteed order.
     */
    public Resource getResource(int index) {
       return getResources()[index];
    }
    
    public int getResourceCount() {
        return getResources().length;
    }
    
    /**
     * Nothing is created on disk here; the file appears once the returned LocalFile's output
     * stream is opened.
     */
    public Resource createResource(String resourceName) throws IOException {
        // Create a local file.  Note, we don't bother checking if it exists
        // already.
        File file = new File(getFile(), resourceName);        

        return new LocalFile(file);
    }
    
    public ResourceContainer createResourceContainer(String resourceName) throws IOException {
        
        File file = new File(getFile(), resourceName);
        // mkdirs returns false when the directory already exists, so creating an existing
        // container raises an IOException.
        if (file.mkdirs()) {
            return new LocalDirectory(file);            
        }
        else {
            throw new IOException(RB.getString(this, 
                                               "LocalDirectory.CreateFailed", 
                                               resourceName));
        }        
    }

    
    /**
     * The canonical check rejects names that climb out of the directory, such as "../other".
     */
    public boolean containsResource(String path) {
        File file = new File(getFile(), path);
        return (file.exists() && isWithinDirectory(file));
    }

    private boolean isWithinDirectory(File file) {
        try {
            String base = getFile().getCanonicalPath();
            String target = file.getCanonicalPath();
            // The separator is appended so that "/srv/app2/x" is not taken as lying under base
            // "/srv/app"; the base itself also counts as inside.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        }
        catch (IOException e) {
            return false;
        }
    }

    
    public Resource[] getResources() {

        File file = getFile();
        int length = 0;        
        // File.list returns null when the path is not a directory or cannot be read, which yields
        // an empty array instead of an exception.
        String[] children = file.list();
        if (children != null) {
            length = children.length;
        }

        Resource[] resources = new Resource[length];
        
        for (int i = 0; i < resources.length; i ++) {

            File child = new File(getFile(), children[i]);

            // Anything that is not a regular file is wrapped as a LocalDirectory.
            if (child.isFile()) {
                resources[i] = new LocalFile(child);
            } 
            else {
                resources[i] = new LocalDirectory(child);
            }
        }
        
        return resources;        
    }
    
    protected File getFile() {
	    // Lazily create the File from the stored path.
        if (_file == null) {    
            _file = new File(_filename);
        }
        return _file;
    }

	public long getLastModified()  {
        return getFile().lastModified();
    }
    
	public long getSize()  {
        return getFile().length();
    }
    
    public boolean exists()  {
        return getFile().exists();
    }
    
    /**
     * The new name is resolved on its own, relative to the working directory when not absolute,
     * not relative to the parent; this object keeps pointing at the old path.
     */
    public void renameTo(String filename) throws IOException  {

        File file = getFile();
        File newFile = new File(filename);
        
        if (!file.renameTo(newFile)) {
            throw new IOException(RB.getString(this, 
                                               "LocalDirectory.RenameFailed",
                                               filename));
        }
    }
    /**
     * This will only delete the directory if it is empty
     */
    public void delete() throws IOException  {
        if (!getFile().delete()) {
            throw new IOException(RB.getString(this, 
                                               "LocalDirectory.DeleteFailed"));
        }
    }
        
    /**
     * Only one leading and one trailing slash are trimmed; a child that does not exist or resolves
     * outside the directory gives null.
     */
    public Resource getResource(String path)  {

        // Trim leading and trailing / if present
        if (path.startsWith("/")) {
            path = path.substring(1);
        } 
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        } 
        
        File file = new File(getFile(), path);
        Resource resource = null;        
        if (file.exists() && isWithinDirectory(file)) {
            if (file.exists() && file.isFile()) {
                resource = new LocalFile(file);
            } else {    
                resource = new LocalDirectory(file);
            }
        }
        return resource;
    }

	public boolean isWritable()  {
        return getFile().canWrite();
    }
    
	public boolean isReadable()  {
        return getFile().canRead();
    }
    

    public String toString() {
        return getFile().getName();
    }

    /**
     * Creates every missing intermediate directory; an existing target makes mkdirs return false,
     * which becomes an IOException.
     */
    public ResourceContainer createSubdirectory(String relativePath) 
    throws IOException  {
        File newDir = new File(getFile(), relativePath);
        if (newDir.mkdirs()) {
            return new LocalDirectory(newDir);
        }
        else {
            throw new IOException(RB.getString(this, 
                                               "LocalDirectory.CreateSubDirFailed",
                                               relativePath));
        }
    }

    public int hashCode() {
        return getFile().hashCode();
    }

    public InputStream getInputStream() throws IOException{
        throw new IOException(RB.getString(this, "Resource.Unsupported"));        
    }
    
    public OutputStream getOutputStream() throws IOException {
        throw new IOException(RB.getString(this, "Resource.Unsupported"));                
    }

    
    public Enumeration getResourceNames() {
        return new ResourceNameEnumeration(getResources());
    }
    
    /**
     * File equality compares path strings, so two spellings of the same directory are not equal.
     */
    public boolean equals(Object obj) {
        if (obj instanceof LocalDirectory) {
            return ((LocalDirectory)obj).getFile().equals(getFile());        
        }
        return false;
    }
     
}
