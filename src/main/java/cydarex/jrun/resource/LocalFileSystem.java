/*
 * Presents the local disk as a resource container whose children are the filesystem roots.
 * getResource maps a path, with an optional drive prefix before a colon, to a LocalFile or
 * LocalDirectory and keeps the answer in a shared LRU cache keyed by the requested name.
 * createResource, createResourceContainer and containsResource instead hand the name straight to
 * java.io.File. getResources, getResourceCount, getResource(int) and getResourceNames each rebuild
 * the root list through listRoots on every call, so an index only means something while the set of
 * roots stays the same.
 */
package cydarex.jrun.resource;

import cydarex.jrun.LogManager;
import cydarex.jrun.Logger;
import cydarex.jrun.Resource;
import cydarex.jrun.ResourceContainer;
import cydarex.jrun.util.LRUCache;
import cydarex.jrun.util.RB;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Vector;

public class LocalFileSystem 
extends DefaultResourceContainer
{
    /**
     * Shared by all instances; getLogger fetches it again if it is ever null, while the static
     * listRoots uses the field directly.
     */
    static Logger logger = LogManager.getLogger(LocalFileSystem.class.getName());
    /**
     * Maps the exact string passed to getResource to the Resource it produced, so "/tmp" and "tmp"
     * become separate entries; wrapped for synchronized access.
     */
    LRUCache _lookupCache = LRUCache.synchronizedCache(new LRUCache(50));

    private Logger getLogger()
    {
        if (logger == null)
            logger = LogManager.getLogger(LocalFileSystem.class.getName());
        return logger;
    }
    
    /**
     * Looks in the cache first, so a name seen before returns the same object without checking the
     * disk again. Otherwise the name is split: "C:/temp/a.txt" gives root "C:/" and remainder
     * "/temp/a.txt", while "/usr/lib" gives root "/" and remainder "usr/lib". An existing regular
     * file becomes a LocalFile, any other existing path a LocalDirectory, and a missing path gives
     * null.
     */
    public Resource getResource(String name)
    {
        if(getLogger().isDebugEnabled())
            logger.logDebug("getResource(" + name + ")");
        
        // Keeps the name as requested for the cache key, because name itself is rewritten below.
        String currentName = name;
        
        Resource result = this.getCachedResource(currentName);

        if(result != null)
        {
            if(logger.isDebugEnabled())
                logger.logDebug(RB.getString(this, "LocalFileSystem.FoundCached", currentName));
        }
        else
        {     
            File rootDirectory;
            // Only the first colon counts; everything before it is taken as the drive name.
            int colonPos = name.indexOf(":");
            if(colonPos == -1)
            {
                rootDirectory = new File("/");
                if(name.startsWith("/"))
                {
                    name = name.substring(1);
                }
            }
            else
            {
                rootDirectory = new File(name.substring(0, colonPos) + ":/");
                name = name.substring(colonPos + 1);
            }
            
            File file = new File(rootDirectory, name);
        
            
            if(!file.exists())
            {
                result = null;
                if(logger.isDebugEnabled())
                    logger.logDebug(RB.getString(this, "LocalFileSystem.NoFile", file.getAbsolutePath()));
            }
            else if(file.isFile())
            {
                if(logger.isDebugEnabled())
                    logger.logDebug(RB.getString(this, "LocalFileSystem.FoundFile", file.getAbsolutePath()));
                result = new LocalFile(file);
            }
            else
            {
                if(logger.isDebugEnabled())
                    logger.logDebug(RB.getString(this, "LocalFileSystem.FoundDir", file.getAbsolutePath()));
                result = new LocalDirectory(file);
            }
            
            // Stored under the original name, even when result is null for a missing file.
            cacheResource(currentName, result);
        }
        return result;
    }

    /**
     * Builds the root list afresh, so an index past the current root count throws
     * ArrayIndexOutOfBoundsException.
     */
    public Resource getResource(int i)
    {
        return getResources()[i];
    }

    public Resource createResource(String name)
        throws IOException
    {
        if(getLogger().isDebugEnabled())
            logger.logDebug("createResource(" + name + ")");
        
        // Unlike getResource, the name is used as a java.io.File path exactly as given, with no
        // drive or leading-slash handling.
        File file = new File(name);
        if(file.exists())
        {
            if(logger.isDebugEnabled())
                logger.logDebug(RB.getString(this, "LocalFileSystem.ResourceExists", name));
                        
            // An existing path is refused rather than reused.
            throw new IOException(RB.getString(this, "LocalFileSystem.ResourceExists", name));
        }
        // file.getParent() is null for a path with no parent part, and then there is no parent
        // directory to make.
        File parent = file.getParent() == null ? null : new File(file.getParent());
        if(parent != null && !parent.exists())
            parent.mkdirs();
        // Only the parent directories are made on disk; the file itself is not created here.
        return new LocalFile(file);
    }

    public ResourceContainer createResourceContainer(String name)
        throws IOException
    {
        File file = new File(name);
        // Creates the directory with any missing parents; a directory that already exists raises
        // no error.
        file.mkdirs();
        file.mkdir();
        return new LocalDirectory(file);
    }

    public boolean containsResource(String name)
    {
        return new File(name).exists();
    }

    public Enumeration getResourceNames()
    {
        return new ResourceNameEnumeration(getResources());
    }

    public int getResourceCount()
    {
        return getResources().length;
    }
    
    public String getName()
    {
        return "Root Filesystem";
    }

    /**
     * Lists the usable roots, skipping paths that begin with a: or b:. File.listRoots is reached
     * by reflection, so when that method is absent the NoSuchMethodException branch falls back to
     * probing drives C: to Z: on Windows, or to the single root "/" elsewhere.
     */
    public static File[] listRoots()
    {
        File roots[] = null;
        Vector locs = new Vector();
        
        try 
        {
            try
            {
                roots = (File []) classForName("java.io.File").getMethod("listRoots", null).invoke(null, null);
            }
            catch(IllegalAccessException ex)
            {
            }
            catch(InvocationTargetException ex)
            {
            }

            for(int i=0; i < roots.length; i++)
            {
                File root = roots[i];
                // Lower-cased so that "A:\" and "a:\" are both skipped.
                String rname = root.getPath().toLowerCase();
                if (rname.startsWith("a:") || rname.startsWith("b:"))
                    continue;
                locs.addElement(root);
            }
        }
        catch(NoSuchMethodException ex)
        {
            RB rb = null;
            
            if(logger.isDebugEnabled())
            {
                // The bundle is loaded only when debug logging is on, and every later use of rb
                // below sits behind the same check.
                rb = new RB("cydarex/jrun/resource/resource");
                logger.logDebug(rb.getString("LocalFileSystem.UsingPre1.2"));
            }
            
            String os = System.getProperty("os.name").toLowerCase();    
            if(os.startsWith("windows"))
            {
                for(char ch = 'C'; ch <= 'Z'; ch++)
                {
                    if(logger.isDebugEnabled())
                        logger.logDebug(rb.getString("LocalFileSystem.FindingRoot", 
                                                    new Character(ch)));
                    
                    // Only drives that exist are kept; with drives C and D present, for example,
                    // the result is {C:\, D:\}.
                    File file = new File(ch + ":\\");
                    if(file.exists())
                    {
                        if(logger.isDebugEnabled())
                            logger.logDebug(rb.getString("LocalFileSystem.FoundRoot", 
                                                        new Character(ch)));
                        
                        locs.addElement(file);
                    }
                    else if(logger.isDebugEnabled())
                    {
                        logger.logDebug(rb.getString("LocalFileSystem.NoRoot", 
                                                    new Character(ch)));
                        
                    }
                }    
            }
            else
            {
                if(logger.isDebugEnabled())
                    logger.logDebug(rb.getString("LocalFileSystem.NonWindowsRoot"));
                
                locs.addElement(new File("/"));
            }
        }

        // Copies the collected roots out of the Vector into a File array of exactly that size.
        roots = new File[locs.size()];
        for(int i=0; i < roots.length; i++)
        {
            roots[i] = (File) locs.elementAt(i);
        }    

        return roots;
    }

    public Resource[] getResources()
    {
        // Each root is wrapped in a RootDirectory, so every entry of the result is a
        // ResourceContainer.
        File roots[] = listRoots();
        ResourceContainer resources[] = new ResourceContainer[roots.length];
        for(int i = 0; i < roots.length; i++)
            resources[i] = new RootDirectory(roots[i]);

        return resources;
    }

    private Resource getCachedResource(String name)
    {
        return (Resource) _lookupCache.get(name);   
    }

    private void cacheResource(String name, Resource resource)
    {
        if(logger.isDebugEnabled())
        {
            logger.logDebug(RB.getString(this, "LocalFileSystem.AddingResource", name));
        }
        _lookupCache.put(name, resource);
    }
    
    /**
     * Turns a missing class into NoClassDefFoundError, which is an Error, so callers need not
     * declare or catch a checked exception.
     */
    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
