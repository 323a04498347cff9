/*
 * Acts as a minimal servlet environment built from one properties file, with a single object
 * serving as its own ServletContext, ServletConfig and Servlet, so getServletConfig and
 * getServletContext return itself. The constructor loads root/lib/global.properties into the
 * inherited property table. Init parameters are read from that table first, with JVM system
 * properties as the fallback. Logging goes straight to standard output and standard error.
 * getAttribute returns null, and every other context and servlet method that does not return a
 * fixed value throws IllegalStateException.
 */
package cydarex.jrun.servlet;

import cydarex.jrun.util.OrderedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class BootContext extends OrderedProperties
	implements ServletContext, Servlet, ServletConfig
{
    public BootContext(String root)
    {
	// With root "/opt/app" on a Unix-style system, the path is /opt/app/lib/global.properties.
	String bootPath = root + File.separator + "lib" + File.separator +
	    "global.properties";
	FileInputStream input = null;
	try {
	    input = new FileInputStream(bootPath);
	    this.load(input);
	}
	catch (IOException ioe) {
	    // A missing or unreadable file is not fatal: the failure is printed and the object is
	    // still constructed, so lookups that find nothing in the table fall back to system
	    // properties.
	    log("could not load global.properties",ioe);
	}
	finally {
	    // Closing in finally releases the file handle on both the success and the failure path,
	    // and an error while closing is ignored.
	    try {
		if(input != null) input.close();
	    } catch (IOException e) {}
	}
    }

    public String getInitParameter(String name)
    {
	// The file's entries take precedence, so a name set both in global.properties and as a -D JVM
	// option returns the file's value.
	String parm = this.getProperty(name);
	if (parm == null)
	    parm = System.getProperty(name);
	return parm;
    }

    public Enumeration getInitParameterNames()
    {
	// Lists only keys loaded from the file, so names answered solely through the system-property
	// fallback do not appear.
	return keys();
    }

    public void log(Exception e, String msg)
    {
	log(msg,e);
    }

    public void log(String msg,Throwable e)
    {
	System.err.println(msg);
	e.printStackTrace();
    }

    public void log(String msg)
    {
	System.out.println(msg);
    }

    public int getMajorVersion()
    {
	return 2;
    }

    public int getMinorVersion()
    {
	return 2;
    }

    public String getServerInfo()
    {
	return "JRun Bootstrap Context";
    }

    
    // Servlet implementation
    public ServletConfig getServletConfig()
    {
	return this;
    }

    public String getServletInfo()
    {
	return getServerInfo();
    }

    public ServletContext getServletContext()
    {
	return this;
    }

    // Unimplemented ServletContext methods
    public ServletContext getContext(String uripath)
    {
	throw new IllegalStateException("not implemented");
    }
    public Object getAttribute(String name)
    {
	return null;
    }
    public Enumeration getAttributeNames()
    {
	throw new IllegalStateException("not implemented");
    }
    public void setAttribute(String name,Object attr)
    {
	throw new IllegalStateException("not implemented");
    }

    public void removeAttribute(String name)
    {
	throw new IllegalStateException("not implemented");
    }
    public String getMimeType(String file)
    {
	throw new IllegalStateException("not implemented");
    }
    public RequestDispatcher getNamedDispatcher(String name)
    {
	throw new IllegalStateException("not implemented");
    }
    public RequestDispatcher getRequestDispatcher(String uriinpath)
    {
	throw new IllegalStateException("not implemented");
    }
    public String getRealPath(String path)
    {
	throw new IllegalStateException("not implemented");
    }
    public URL getResource(String path)
    {
	throw new IllegalStateException("not implemented");
    }
    public InputStream getResourceAsStream(String path)
    {
	throw new IllegalStateException("not implemented");
    }
    public Servlet getServlet(String name)
    {
	throw new IllegalStateException("not implemented");
    }
    public Enumeration getServletNames()
    {
	throw new IllegalStateException("not implemented");
    }

    public Enumeration getServlets()
    {
	throw new IllegalStateException("not implemented");
    }

    // Unimplemented Servlet and ServletConfig methods
    public void init(ServletConfig config)
    {
	throw new IllegalStateException("not implemented");
    }
    public void destroy()
    {
	throw new IllegalStateException("not implemented");
    }
    public void service(ServletRequest request,ServletResponse response)
    {
	throw new IllegalStateException("not implemented");
    }
    public String getServletName()
    {
	throw new IllegalStateException("not implemented");
    }
}
