package cydarex.jrun.session;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads a stored session, resolving its classes through the web application's class loader so
 * that attributes of servlet-loaded classes can be restored.
 */
class SessionObjectInputStream extends ObjectInputStream
{
    private ClassLoader loader;

    /**
     * @param in the serialized session
     * @param loader the application's class loader, or null for the default resolution
     */
    SessionObjectInputStream(InputStream in, ClassLoader loader)
        throws IOException
    {
        super(in);
        this.loader = loader;
    }

    /**
     * Tries the application's loader first so that session attributes of its classes resolve.
     * Classes are looked up without initialization, so no static initializer runs just because a
     * stream names the class.
     */
    protected Class resolveClass(ObjectStreamClass desc)
        throws IOException, ClassNotFoundException
    {
        if (loader != null)
        {
            try
            {
                return Class.forName(desc.getName(), false, loader);
            }
            catch (ClassNotFoundException e)
            {
                // primitive types and classes the loader does not know
            }
        }
        // Used when no loader was given or when the loader failed to resolve the name.
        return super.resolveClass(desc);
    }
}
