package cydarex.jrun.servlet;

import cydarex.jrun.LogManager;
import cydarex.jrun.Logger;
import cydarex.jrun.Resource;
import cydarex.jrun.ResourceContainer;
import cydarex.jrun.ResourceManager;
import cydarex.jrun.resource.JarResource;
import cydarex.jrun.resource.ResourceContainerProxy;
import cydarex.jrun.util.LRUCache;
import cydarex.jrun.util.RB;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 *  Adapts an instance of ResourceManager to a default servlet container.
 *  Caches resource objects in an LRUCache for speed.
 */
public class JRunResourceManager extends ResourceContainerProxy implements ResourceManager
{
   private ResourceManager _resourceMgr;
   private String          _nsBinding;

   /**
    * Each cache keeps up to 300 entries, evicting by LRU.
    */
   private LRUCache _resourceCache =
         new LRUCache(300);    // better to estimate wwwroot file count and tune the cache

   private LRUCache _realPathCache =
         new LRUCache(300);

   private static Logger defaultLogger =
         LogManager.getLogger(JRunResourceManager.class.getName());

   private Logger logger = defaultLogger;

    /**
     *  Create an instance of this ResourceManager acting as a proxy.
     *  Requires a namespace and ResourceManager to proxy.  Produces
     *  URL's for <code>jrun://localvm/<b>rootapp</b>/<i>foo/bar.html</i></code>.
     *
     *  @param  nsBinding the context path, without a trailing slash
     *          (example: <code>/rootapp</code>); a leading slash is
     *          added if missing
     */
   public JRunResourceManager(String nsBinding, ResourceManager resourceMgr)
   {
      super(resourceMgr.getRootResourceContainer());

      this._resourceMgr = resourceMgr;

      // For example, "rootapp" becomes "/rootapp", which is used in URLs made by getResourceURL.
      if (!nsBinding.startsWith("/"))
      {
          nsBinding = "/".concat(nsBinding);
      }
      this._nsBinding = nsBinding;
   }

   public void setLogger(Logger logger)
   {
      this.logger = logger;
   }

    /**
    * allow a missing or an extra initial slash
    */
   public Resource getResource(String resName)
   {
      Resource res = getCachedResource(resName);

      // A cache miss is retried with the leading slash toggled, since a resource cached as "/a"
      // must also be found as "a".
      if (null == res)
      {
          String resName2;
          if (resName.startsWith("/"))
              resName2 = resName.substring(1);
          else
              resName2 = "/".concat(resName);
          
          res = getCachedResource(resName2);
              
          // if we haven't found the resource, try looking in the archives
          if (res == null) {
              // see if it's in the jar
              int jarIdx = resName.indexOf(".jar/");
              if (jarIdx == -1)
                  jarIdx = resName.indexOf(".zip/");

              if (jarIdx != -1) {
                  // We have a resource in a jar
                  String jarName = resName.substring(0, jarIdx+4);
                  String resourceName = resName.substring(jarIdx+4);

                  // get the jar object by recursively calling this
                  // method
                  Resource jObj = getResource(jarName);
                  ResourceContainer jar = null;

                  if (jObj instanceof ResourceContainer) {
                      jar = (ResourceContainer)jObj;
                  } else {
                      // wrong kind of object, log a message instead of throwing 
                      // exception
                      if (logger.isDebugEnabled()) {
                          logger.logDebug("Invalid resource path: " + jarName);
                          logger.logDebug("The first part of the resource path leads to a file, but expected a directory");
                      }
                  }

                  if (jar != null) {
                      if (logger.isDebugEnabled())
                          logger.logDebug(RB.getString(this,"JRunResourceManager.Extracting",jarName, resourceName));
                      
                      res = jar.getResource(resourceName);
                  }
              } else {
                  // We don't have a resource in a jar
                  Resource resObj = _resourceMgr.getResource(resName);

                  // if the object we found is a jar, then we should return
                  // a container for the jar
                  if (resObj != null && 
                      (resObj.getName().endsWith(".jar") ||
                       resObj.getName().endsWith(".zip"))) {

                      if (logger.isDebugEnabled())
                          logger.logDebug(RB.getString(this,"JRunResourceManager.Loading",resName));

                      res = new JarResource( resObj );
                  } else {
                      // we are done!
                      res = resObj;
                  }
              }

              if (res != null)
              {
                 if (logger.isDebugEnabled())
                    logger.logDebug(RB.getString(this,"JRunResourceManager.FoundResource",resName,res.getRealPath()));

                 // cache the found resource
                 _resourceCache.put(resName, res);
              }
          }
      }

      return res;
   }

	public InputStream getResourceAsStream(String path) throws IOException
	{
		Resource res = getResource(path);
        if (res != null)
            return res.getInputStream();
        else
            return null;
	}

   // Delegates creation to the proxied ResourceManager
   public Resource createResource(String name) throws IOException
   {
      return _resourceMgr.createResource(name);
   }

   /**
    *  jrun://localvm{contextPath}{name}
    */
   public URL getResourceURL(String name)
   {
      URL url = null;
      try
      {
         // No URL is made for a resource that does not exist.
         if (null == getResource(name))
         {
            if (logger.isDebugEnabled())
               logger.logDebug(RB.getString(this,"JRunResourceManager.NoResource",name,getRealPath(name)));

            return null;
         }

         if (!name.startsWith("/"))
         {
            name = "/".concat(name);
         }

         String urlText = "jrun://localvm".concat(_nsBinding).concat(name);

         url = new URL(urlText);
      }
      catch (MalformedURLException mue)
      {
         if (logger.isDebugEnabled())
            logger.logDebug(RB.getString(this,"JRunResourceManager.MalformedURL",name),mue);
      }

      return url;
   }

   public ResourceContainer getRootResourceContainer()
   {
		return _resourceMgr.getRootResourceContainer();
   }

   public String getRealPath(String path)
   {
      String realPath = (String) _realPathCache.get(path);

      if (null == realPath)
      {
         realPath = _resourceMgr.getRealPath(path);

         // A null path is looked up but never cached; null real paths are cached, yet a null value
         // reads as a miss, so they are looked up again.
         if (null != path)
         {
            _realPathCache.put(path, realPath);
         }
      }

      if (logger.isDebugEnabled())
         logger.logDebug("getRealPath(" + path + "): " + realPath);

      return realPath;
   }

   private Resource getCachedResource(String uri)
   {
      Resource res = (Resource) _resourceCache.get(uri);
      // A cached resource that no longer exists is evicted, so deleted files are not served from
      // the cache.
      if (null != res && !res.exists())
      {
         _resourceCache.remove(uri);
         res = null;
      }
      return res;
   }
}
