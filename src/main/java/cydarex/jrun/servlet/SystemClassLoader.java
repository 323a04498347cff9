/*
 * Routes class loading and single-resource lookups to the system class loader, through one shared
 * instance that the private constructor keeps callers on.
 */
package cydarex.jrun.servlet;

import java.io.InputStream;
import java.net.URL;

class SystemClassLoader extends java.lang.ClassLoader
{
    public static final java.lang.ClassLoader INSTANCE = new SystemClassLoader();

    public static java.lang.ClassLoader instance()
    {
	return INSTANCE;
    }

    private SystemClassLoader()
    {
	super();
    }

    public Class loadClass(String name) throws ClassNotFoundException
    {
	return findSystemClass(name);
    }

    public URL getResource(String name)
    {
	return java.lang.ClassLoader.getSystemResource(name);
    }

    public InputStream getResourceAsStream(String name)
    {
	return java.lang.ClassLoader.getSystemResourceAsStream(name);
    }

    protected Class loadClass(String name, boolean resolve)
	throws ClassNotFoundException
    {
	// Skips any parent or locally defined classes; a class the system loader lacks raises
	// ClassNotFoundException here.
	Class clazz = findSystemClass(name);

	if (resolve)
	{
	    resolveClass(clazz);
	}

	return clazz;
    }
}
