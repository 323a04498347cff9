/*
 * Offers a read-only view of one entry inside a jar. The constructor derives the display name from
 * the last segment of the entry path. Content is fetched from the owning JarResource by path on
 * first use and cached in a byte array, and both getInputStream and getSize read from that cache.
 * Writing, renaming and deleting always raise an IOException.
 */
package cydarex.jrun.resource;

import cydarex.jrun.Resource;
import cydarex.jrun.util.RB;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;

/**
 * JarEntryResource is used for ZipEntries contained in a JarResource.
 */
class JarEntryResource implements Resource {

    private JarResource _jar;
    private ZipEntry _entry;   
    private String _name;
    private String _path;
    private byte[] _bytes;

    JarEntryResource(ZipEntry entry, JarResource jar) { 
        
        _jar = jar;
    	_entry = entry;
        
        _path = entry.getName();
        
        // If got a zip entry directory, then strip off / from path
        if (_path.endsWith("/")) {
            // Example: directory entry "lib/sub/" becomes path "lib/sub", and the lookup below
            // gives the name "sub"; an entry with no slash, such as "a.txt", keeps its whole path
            // as its name.
            _path = _path.substring(0, _path.length() -1);
        }
        
        int index = _path.lastIndexOf("/");
        if (index == -1) {
            _name = _path;
        } 
        else {
            _name = _path.substring(index + 1);
        }
    }

    public String getName()  {
        return _name;
    }

    public String getRealPath()  {
        // Joins the jar's real path and the entry path with a colon, so entry "lib/a.txt" in
        // "/srv/app.jar" gives "/srv/app.jar:lib/a.txt".
        return _jar.getRealPath() + ":" + _path;
    }
    
    public InputStream getInputStream() throws IOException {
        return new ByteArrayInputStream(getBytes());
    }
    
    public  OutputStream getOutputStream() throws IOException {
        throw new IOException(RB.getString(this, "Resource.Unsupported"));
    }
    
	public long getLastModified()  {
        // Entries report the jar's timestamp rather than their own.
        return _jar.getLastModified();
    }

	public long getSize()  {
        // Loads and caches the whole entry just to measure it, so the first size query costs a
        // full read of the entry.
        return getBytes().length;
    }

    public void renameTo(String newName) throws IOException {
        throw new IOException(RB.getString(this, "Resource.Unsupported"));
    }
    
    public void delete() throws IOException {
        throw new IOException(RB.getString(this, "Resource.Unsupported"));
    }

    public boolean exists()  {
        return true;
    }

	public boolean isWritable()  {
        return false;
    }
    
	public boolean isReadable()  {
        return true;
    }
    
    public String toString() {
        return getName();
    }

    ZipEntry getZipEntry() {
        // Rescans the jar for an entry named exactly as the stripped path, on every call.
        return _jar.getZipEntry(_path);
    }
    
    /**
     * Lazy load entire entry to byte array and cache it. 
     */
    byte[] getBytes() {
        // The check is repeated inside the lock so that two threads arriving together load the
        // entry only once.
        if (_bytes == null) {
            synchronized (this) {
                if (_bytes == null) {
                    _bytes = _jar.getBytes(_path);   
                }
            }
        }
        return _bytes;
    }
}
