package cydarex.jrun.servlet;

import cydarex.jrun.Resource;
import cydarex.jrun.ResourceContainer;
import cydarex.jrun.resource.LocalDirectory;
import cydarex.jrun.resource.LocalFile;
import cydarex.jrun.resource.VirtualResourceContainer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * Maps resource names onto the webserver document root through a RealPathResolver. Virtual
 * resources take precedence over files. The backing directory is bound lazily, and binding is
 * retried on each call until the resolver yields a path.
 */
class WebserverResourceContainer extends VirtualResourceContainer 
{
   ///////////////////////////////////////////////////////////////////////
   // constructors
   ///////////////////////////////////////////////////////////////////////

   /**
    * Create a WebserverResourceContainer which maps to the filesystem below
    * the webroot.
    *
    * @param resolver the RealPathResolver to match resource names to real paths
    */
   public WebserverResourceContainer(RealPathResolver resolver)
   {
      this(resolver, "");
   }


   ///////////////////////////////////////////////////////////////////////
   // private methods
   ///////////////////////////////////////////////////////////////////////

   /**
    * Used internally
    *
    * @param resolver the RealPathResolver to match resource names to real paths
    * @param rootPath the name of the root resource that this resource container maps
    */
   private WebserverResourceContainer(RealPathResolver resolver, String rootPath)
   {
      // The backing container starts as null and is set only by init(), so every delegating method
      // below calls init() first.
      super("webserver", null);
      _resolver = resolver;
      _rootPath = rootPath;
   }

   /**
    * Initialize the directory that we map to, if we haven't already done so
    */
   private void init()
   {
      if (!initialized)
      {
         // The trailing slash asks for the directory itself; with the default empty root this
         // resolves "/".
         String rp = _resolver.getRealPath(_rootPath + "/");
         // On a null path nothing is marked initialized, so the next call tries again.
         if (rp != null)
         {
            super.setResourceContainer(new LocalDirectory(new File(rp)));
            initialized = true;
         }
      }
   }


   ///////////////////////////////////////////////////////////////////////
   // public methods
   ///////////////////////////////////////////////////////////////////////

   /**
    * Get the requested resource within this container.  A virtual resource
    * is preferred; otherwise the resource is looked up on the webserver.
    *
    * @param name The path of the resource to be located.
    * @return The located resource, or null if none exists.
    */
   public Resource getResource(String name)
   {
      //
      // no leading or trailing slashes
      //
      if (name.startsWith("/"))
      {
         // At most one leading and one trailing slash are stripped, so "/img/" and "img" look up
         // the same name.
         name = name.substring(1);
      }

      if (name.endsWith("/"))
      {
         name = name.substring(0, name.length() - 1);
      }

      //
      // see if a virtual resource exists
      //
      Resource resource = getVirtualResource(name);

      if (resource == null)
      {
         //
         // if not, get a file from the webserver
         //
         resource = getWebserverResource(name);
      }

      return resource;
   }

   /**
    * Get a resource from the document root.
    *
    * @param name The path of the resource to be located.
    * @return The located resource.
    */
   private Resource getWebserverResource(String name)
   {
      if (!initialized)
      {
         init();
      }

      // For example, root "" and name "img/a.gif" resolve "/img/a.gif"; a nested container with
      // root "/img" resolves "/img/a.gif" for "a.gif".
      String realPath = _resolver.getRealPath(_rootPath + "/" + name);

      Resource resource = null;

      if (realPath != null)
      {
  	 File file = new File(realPath);

	 // A path that resolves but does not exist on disk yields null.
	 if (file.exists())
	 {
	    if (file.isFile())
	    {
	       resource = new LocalFile(file);
	    }
	    else
	    {
 	       // A directory becomes a nested container with the extended root path. It is initialized
 	       // at once so it is bound to its own directory before use.
 	       resource = new WebserverResourceContainer(_resolver, _rootPath + "/" + name);
               ((WebserverResourceContainer)resource).init();
            }
         }
      }
      
      return resource;
   }

   public ResourceContainer createResourceContainer(String name)
      throws IOException
   {
      init();
      return super.createResourceContainer(name);
   }

   public Resource createResource(String name)
      throws IOException
   {
      init();
      return super.createResource(name);
   }

   public InputStream getInputStream()
      throws IOException
   {
      init();
      return super.getInputStream();
   }

   public OutputStream getOutputStream()
      throws IOException
   {
      init();
      return super.getOutputStream();
   }
   
   public long getLastModified()
   {
      init();
      return super.getLastModified();
   }
   
   public long getSize()
   {
      init();
      return super.getSize();
   }

   public void renameTo(String newName)
      throws IOException
   {
      init();
      super.renameTo(newName);
   }

   public void delete()
      throws IOException
   {
      init();
      super.delete();
   }

   public boolean exists()
   {
      init();
      return super.exists();
   }

   public boolean isWritable()
   {
      init();
      return super.isWritable();
   }

   public boolean isReadable()
   {
      init();
      return super.isReadable();
   }

   public String getName()
   {
      init();
      return super.getName();
   }

   public String getRealPath(String path)
   {
      init();

      // If the resolver still gives no path, return null instead of delegating to a container that
      // was never set.
      return (initialized ? super.getRealPath(path) : null);
   }

   public boolean containsResource(String name)
   {
      init();
      return super.containsResource(name);
   }

   public Resource[] getResources()
   {
      init();
      return super.getResources();
   }

   public Resource getResource(int index)
   {
      init();
      return super.getResource(index);
   }

   public int getResourceCount()
   {
      init();
      return super.getResourceCount();
   }

   public Enumeration getResourceNames()
   {
      init();
      return super.getResourceNames();
   }


   ///////////////////////////////////////////////////////////////////////
   // private data
   ///////////////////////////////////////////////////////////////////////

   /**
    * The resolver which maps resource names to filesystem paths
    */
   RealPathResolver _resolver;

   /**
    * The path of the resource or directory we map in the filesystem
    */
   String _rootPath;

   /**
    * Have we been initialized?
    */
   boolean initialized = false;
}
