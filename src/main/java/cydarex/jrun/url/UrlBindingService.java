package cydarex.jrun.url;

import cydarex.jrun.ServletService;
import cydarex.jrun.util.RB;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * This servlet binds URL resources in the java:comp/env namespace.
 * It allows multiple named url resources to be created and bound to the JNDI 
 * namespace using the resource name java:comp/env/url/&lt;dsn_name&gt;.
 * Only the url-string property is used and this string is parsed into a java.net.URL
 * instance. These URL's are then bound into the JNDI namespace.
 * 
 * <pre>
 * Example:
 *  
 *  &lt;service
 *     class="cydarex.jrun.url.UrlBindingService"
 *     name="URLFactory"
 *     debug="true"
 *    &gt;
 *    &lt;init-param name="dsn_name.url-string" value="(url string)"/&gt;
 *    ...
 *  &lt;/service&gt;
 * 
 * Use the resource name java:comp/env/url/&lt;dsn_name&gt; to access this in your 
 * application code
 * 
 * </pre>
 *
 * @see cydarex.jrun.ServletService
 */
public class UrlBindingService extends ServletService {

  /**
   * Returns the text before the first dot, or null when the key has no dot; "mydsn.url-string"
   * gives "mydsn".
   */
  private String getHead(String s) {
    int i = s.indexOf(".");
    if (i == -1)
      return null;
    return s.substring(0, i);
  }

  /**
   * Returns the text after the first dot, or null when there is no dot or the dot is the last
   * character; "a.b.c" gives "b.c".
   */
  private String getTail(String s) {
    int i = s.indexOf(".");
    if (i == -1)
      return null;
    if (i == s.length() - 1)
      return null;
    return s.substring(i + 1);
  }

  /**
   * Maps each name taken from the init parameter keys to a Properties holding that name's
   * properties; the unbind pass walks it to learn what was bound.
   */
  Hashtable dsns = new Hashtable();

  /**
   * Creates a JNDI context and for each init parameter that has the
   * form &lt;dsn-name&gt;.&lt;property-name&gt;, binds the url properties
   * into the JNDI namespace. Warnings are logged for all errors binding elements.
   */
  public void init() throws Exception {
    // The rest of init needs the service's init parameters and logger to be ready.
    super.init();
    InitialContext ctx = null;
    try {
      Properties p = System.getProperties();
      // This writes the factory setting into the JVM-wide system properties, so it is seen by
      // every later InitialContext in the process.
      p.put(Context.INITIAL_CONTEXT_FACTORY, "cydarex.jrun.ContextFactory");
      ctx = new InitialContext(p);
    }
    catch (Exception e) {
      String msg = RB.getString(this, "UrlBindingService.error.jndi",
        e.getMessage());
      getLogger().logError(msg);
      // Without a context nothing can be bound, so dsns stays empty and the unbind pass has
      // nothing to walk.
      return;
    }
    String key = null;
    String val = null;
    for (Enumeration e = getInitParameterNames(); e.hasMoreElements();) {
      key = (String) e.nextElement();
      if ("class".equals(key))
        continue;
      String head = getHead(key);
      String tail = getTail(key);
      // Keys without a dot give a null head and are skipped. A key such as "name." still creates
      // an empty entry for "name", and binding that entry fails later.
      if (head != null && !dsns.containsKey(head))
        dsns.put(head, new Properties());
      Properties props = head != null ? (Properties) dsns.get(head) : null;
      if (tail != null) {
        val = getInitParameter(key);
        props.put(tail, val);
      }
    }
    // An entry with no url-string property gives a null urlstr; the URL constructor then throws
    // and only a warning is logged.
    for (Enumeration e = dsns.keys(); e.hasMoreElements();) {
      String name = (String) e.nextElement();
      Properties props = (Properties) dsns.get(name);
      String urlstr = (String) props.get("url-string");
      key = "java:comp/env/url/" + name;
      try {
        URL url = new URL( urlstr );
        ctx.bind(key, url);
        getLogger().logInfo(RB.getString(this, 
          "UrlBindingService.info.bindok",key));
      }
      catch (Exception ex) {
        String msg = RB.getString(this, "UrlBindingService.warning.bindexception",
          ex.getMessage());
        getLogger().logWarning(msg);
      }
    }
    // A failure on close is ignored, because the bindings are already made.
    try { ctx.close(); } catch (Exception e) {}
  }

  /**
   * Removes all the URL elements from the JNDI namespace. 
   * Warnings are logged for all errors removing the elements.
   *
   */
  public void destroy() {
    // This removes what init bound, by walking the same dsns keys.
    InitialContext ctx = null;
    try {
      Properties p = System.getProperties();
      p.put(Context.INITIAL_CONTEXT_FACTORY, "cydarex.jrun.ContextFactory");
      // This uses the no-argument constructor, so it picks up the factory that the line above
      // placed in the system properties.
      ctx = new InitialContext();
    }
    catch (Exception e) {}
    for (Enumeration e = dsns.keys(); e.hasMoreElements();) {
      String name = (String) e.nextElement();
      String key = "java:comp/env/url/" + name;
      try {
        ctx.unbind(key);
      }
      catch (Exception e2) {
        String msg = RB.getString(this, 
          "UrlBindingService.warning.unbindexception", e2.getMessage());
        getLogger().logWarning(msg);
      }
    }
    try { ctx.close(); } catch (Exception e) {}
    // Clearing dsns after the unbind pass means a second call has nothing left to unbind.
    dsns.clear();
    super.destroy();
  }

  /**
   * Returns the value of RB.getString(this,"UrlBindingService.name").
   *
   * @see cydarex.jrun.ServletService
   */
  public String getServletInfo() {
    return RB.getString(this, "UrlBindingService.name");
  }

} // UrlBindingService
