/*
 * Wraps a single local file as a Resource, forwarding each query directly to java.io.File with no
 * caching of its own. Streams are opened fresh on each call, and rename and delete turn a false
 * result from File into an IOException. Equality and hashing follow the wrapped File, so they
 * compare paths rather than file contents.
 */
package cydarex.jrun.resource;

import cydarex.jrun.Resource;
import cydarex.jrun.util.RB;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * LocalFile wraps a local file to expose it through the Resource interface.
 */
public class LocalFile implements Resource {

    private static final long CACHE_INTERVAL = 500;
    
    private long _lastModifiedCached;
    private long _lastModifiedCheckTime;
    private File _file;
        
    public LocalFile(File file) {
        _file = file;             
    }

    
    public String getName() {
        return _file.getName();        
    }
    
    public long getLastModified() {
        return _file.lastModified();   
    }
    
    public long getSize() {
        return _file.length();
    }
    
    /**
     * Each call opens a new stream that the caller must close.
     */
    public InputStream getInputStream() throws IOException {
        return new FileInputStream(_file);    
    }
    
    public OutputStream getOutputStream() throws IOException {
        // FileOutputStream creates the file if it is absent and truncates it if it exists.
        return new FileOutputStream(_file);      
    }
    
    public boolean exists() {
           return _file.exists();
    }
    
    public void renameTo(String filename) throws IOException {
        // The new name is taken as given, relative to the working directory when not absolute;
        // this object keeps the old path afterwards.
        if (!_file.renameTo(new File(filename))) {
            throw new IOException(RB.getString(this, 
                                               "LocalFile.RenameFailed", 
                                               filename));
        }
     }
    
    public void delete() throws IOException  {
        if (!_file.delete()) {
            throw new IOException(RB.getString(this, 
                                               "LocalFile.DeleteFailed"));
        }
        
    }

    public boolean isWritable()  {
        return _file.canWrite();    
    }
    
    public boolean isReadable() {
        return _file.canRead();
    }

    public String toString() {
        return _file.getName();                
    }

    public int hashCode() {
        return _file.hashCode();
    }
    
    public boolean equals(Object obj) {
        if (obj instanceof LocalFile) {
            return ((LocalFile)obj).getFile().equals(getFile());        
        }
        return false;
    }

    /**
     * Falls back to the absolute path when the canonical path cannot be resolved.
     */
    public String getRealPath()  {
        try {
            return _file.getCanonicalPath();
        }
        catch (IOException e) {
            return _file.getAbsolutePath();
        }
    }
    
    File getFile() {
        return _file;
    }

}
