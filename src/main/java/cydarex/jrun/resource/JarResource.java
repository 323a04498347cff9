/*
 * Unrolls a jar, read from any Resource, into an in-memory tree of containers and entry resources
 * when it is constructed. loadDirectories scans the archive once and hands each entry to
 * addResource, which creates the missing intermediate containers and attaches a JarEntryDir or
 * JarEntryResource at the leaf. Entries whose names end in a configured suffix are wrapped as
 * nested JarResources and unrolled the same way. Later lookups by path (getZipEntry, getBytes)
 * rescan the wrapped resource's stream from the start, so that resource must be able to supply a
 * fresh stream each time. The tree cannot be changed through this class: creation, renaming and
 * deletion always throw.
 */
package cydarex.jrun.resource;

import cydarex.jrun.LogManager;
import cydarex.jrun.Logger;
import cydarex.jrun.Resource;
import cydarex.jrun.ResourceContainer;
import cydarex.jrun.util.RB;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * JarResource allows a user visible directory hierarchy to be created from a 
 * resource.  Each instance wraps a single jar and caches the resources contained
 * within it.
 */
public class JarResource extends AbstractResourceContainer {

    /**
     * Suffixes are matched with endsWith and carry no dot, so "x.jar" matches and so does any name
     * merely ending in "jar".
     */
    private static final String[] DEFAULT_SUFFIXES = {"jar"};
        
    private Resource _jar;
    private boolean _browseJars = true;
	private String[] _jarSuffixes;
    

    public JarResource(Resource jar) {
        this(jar, LogManager.getLogger(), true);
    }
    
    public JarResource(Resource jar, boolean browseSubJars) {
        this(jar, LogManager.getLogger(), browseSubJars);
    }    

    public JarResource(Resource jar, Logger logger, boolean browseSubJars) {
        this(jar, logger, browseSubJars, DEFAULT_SUFFIXES);
    }
    
    public JarResource(Resource jar, boolean browseSubJars, String[] jarSuffixes) {
        this(jar, LogManager.getLogger(), browseSubJars, jarSuffixes);
    }
    
    /**
     * The whole archive is read here, so constructing the object costs a full scan of the jar and,
     * when browsing is on, of every nested jar.
     */
    public JarResource(Resource jar, Logger logger, boolean browseSubJars, 
                       String[] jarSuffixes) {
        _browseJars = browseSubJars;
        _jar = jar;
		_jarSuffixes = jarSuffixes;
		loadDirectories(logger);
    }

    public Resource getJarResource() {
        return _jar;
    }
    
    public ResourceContainer createResourceContainer(String name) throws IOException {
        throw new IOException(RB.getString(this, "Resource.Unsupported"));
    }
    
    public Resource createResource(String name) throws IOException {
        throw new IOException(RB.getString(this, "Resource.Unsupported"));
    }
    
    /**
     * Each scan of the archive opens a new stream through this method.
     */
    public InputStream getInputStream() throws IOException {
        return _jar.getInputStream();
    }
    
    public java.io.OutputStream getOutputStream() throws java.io.IOException  {
        return _jar.getOutputStream();
    }
    
	public long getLastModified()  {
        return _jar.getLastModified();
    }
    
	public long getSize()  {
        return _jar.getSize();
    }
    
    public String getRealPath()  {
        return _jar.getRealPath();
    }
	
    public String getRealPath(String path)  {
        return getRealPath();
    }
    
    public void renameTo(String filename) throws IOException  {
        throw new IOException(RB.getString(this, "Resource.Unsupported"));
    }
    
    public void delete() throws IOException  {
        throw new IOException(RB.getString(this, "Resource.Unsupported"));
    }
    
    public boolean exists()  {
        return _jar.exists();
    }
    
    public boolean isWritable()  {
        return _jar.isWritable();
    }
    
    public boolean isReadable()  {
        return _jar.isReadable();
    }
	
    public String getName()  {
        return _jar.getName();
    }
    
    /**
     * Matches only an entry name exactly as stored in the archive, so a directory must be given
     * with its trailing slash, and a leading slash never matches.
     */
    public boolean containsResource(String name) {
        return (getZipEntry(name) != null);
    }
    // What we are essentially doing here is unrolling a jar file into a tree
    // of containers and resources all in memory.
    void addResource(ZipEntry entry) {

        // The trailing slash of a directory entry is dropped so that it splits into the same
        // segments as a file path.
        String path = entry.getName();
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        
        StringTokenizer st = new StringTokenizer(path, "/");
        AbstractResourceContainer root = this;
        AbstractResourceContainer container = null;
        
        // Walks every segment except the last, reusing or creating one DefaultResourceContainer
        // per missing directory; for "a/b/c.txt", containers "a" and "b" are ensured and "c.txt"
        // lands in "b".
        while (st.countTokens() > 1) {            
            String token = st.nextToken();            
            // The cast fails with ClassCastException if an earlier entry placed a non-container
            // under this segment, for example a nested jar of the same name.
            container = (AbstractResourceContainer)root.getResource(token);            
            if (container == null) {
                container = new DefaultResourceContainer(token);                
                root.addResource(container);
            }
            root = container;
        }
        
        // The last segment is skipped because each resource derives its own name from the entry.
        st.nextToken();
              
        Resource resource = null;        
        if (entry.isDirectory()) { 
            resource = new JarEntryDir(entry, this);
        }
        else {
            resource = new JarEntryResource(entry, this);
            if (isJarBrowsingEnabled()) {
                if (isJar(resource.getName())) {                        
                    // A nested jar is read through the entry's cached bytes and unrolled at once,
                    // always with sub-jar browsing on and the same suffixes.
                    resource = new JarResource(resource, true, _jarSuffixes);    
                }    
            }
        }
            
        root.addResource(resource);
    }

    public boolean isJarBrowsingEnabled() {
        return _browseJars;
    }
    
    /**
     * An IOException is logged and stops the scan, leaving the tree with whatever entries were
     * added before it.
     */
    void loadDirectories(Logger logger) {
        
        try {

            InputStream is = getInputStream();
            ZipInputStream in = new ZipInputStream(is);
            try {
                ZipEntry entry = in.getNextEntry();

                while (entry != null) {
                    addResource(entry);
                    entry = in.getNextEntry();
                }
            }
            finally {
                in.close();
            }
        
        }
        catch (IOException e) {
            logger.logError(RB.getString(this, "JarResource.ErrorLoadingDir"),
                             e);
        }            
    }
    
    /**
     * Linear scan from the start of the archive on every call; a missing path and an I/O error
     * both give null, the latter after printing the stack trace.
     */
    ZipEntry getZipEntry(String path) {
          
        try {
            InputStream is = getInputStream();
            ZipInputStream in = new ZipInputStream(is);
            try {
                ZipEntry entry = in.getNextEntry();

                while (entry != null) {
                    if (entry.getName().equals(path)) {
                        return entry;
                    }
                    entry = in.getNextEntry();
                }
                return null;
            }
            finally {
                in.close();
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
 	    return null;
	}

    /**
     * ZipInputStream.read returns -1 at the end of the current entry, so the copy loop reads only
     * the matching entry, 255 bytes at a time.
     */
    byte[] getBytes(String path) {
        try {            
            InputStream is = getInputStream();
            ZipInputStream in = new ZipInputStream(is);
            ZipEntry entry = in.getNextEntry();
            
            while (entry != null) {

                if (entry.getName().equals(path)) {
                    
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[255];
                    int len = in.read(buffer);
                    while (len != -1) {
                        baos.write(buffer, 0, len);
                        len = in.read(buffer);
                    }
                    in.close();
                    return baos.toByteArray();
                }
                entry = in.getNextEntry();
            }
            
            in.close();
            // A path absent from the archive raises an unchecked RuntimeException, while an I/O
            // error returns null after printing the stack trace.
            throw new RuntimeException(
                        RB.getString(this, "JarResource.NoEntry", path));
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    private boolean isJar(String name) {
        
        for (int i = 0; i < _jarSuffixes.length; i++) {
            if (name.endsWith(_jarSuffixes[i])) {
                return true;
            }
        }
                
        return false;
    }
    
    /**
     * Expects the path of a local jar as the first argument and prints its unrolled tree.
     */
    public static void main( String[] args ) {
    
        File file = new File(args[0]);
        JarResource resource = new JarResource(new LocalFile(file));
        dumpResource(resource);    
    }
    
    public void dump() {
        dumpResource(this);
    }

    /**
     * Prints the tree depth first; plain jar entries are prefixed with their byte count, which
     * forces each entry's content to be loaded.
     */
    static public void dumpResource(Resource resource) {

        if (resource instanceof JarEntryResource) {
            JarEntryResource entryRes = (JarEntryResource)resource;
            System.out.println(entryRes.getBytes().length + ":" +  resource);
        }
        else {
            System.out.println(resource);
        }

        if (resource instanceof ResourceContainer) {
            Resource[] children = ((ResourceContainer)resource).getResources();
            for (int i = 0; i < children.length; i++) {
                dumpResource(children[i]);
            }
        }    
    }
}
