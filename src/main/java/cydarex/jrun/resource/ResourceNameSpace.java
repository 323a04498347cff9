package cydarex.jrun.resource;

import cydarex.jrun.NameSpace;
import cydarex.jrun.Resource;
import cydarex.jrun.ResourceContainer;
import cydarex.jrun.util.RB;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * This class is an abstract implementation of a NameSpace, combined with a
 * resource tree.  The binding methods (bindName, rebindName, and
 * unbindName) throw IllegalStateExceptions.
 * @see cydarex.jrun.NameSpace
 * @see ResourceContainer
 * @see cydarex.jrun.Resource
 */
public abstract class ResourceNameSpace
    implements ResourceContainer, NameSpace
{
    /**
     * Binding a name/object pair is not supported; this always throws
     * an IllegalStateException.
     * @see ResourceContainer
     * @see #bindName(String, Object)
     * @see #rebindName(String, Object)
     * @see #unbindName(String)
     */
    public void bindName(String name, Object obj)
    {
        throw new IllegalStateException(RB.getString(this, "Resource.Unsupported"));
    }

    /**
     * Rebinding a name/object pair is not supported; this always throws
     * an IllegalStateException.
     * @see ResourceContainer
     * @see #bindName(String, Object)
     * @see #rebindName(String, Object)
     * @see #unbindName(String)
     */
    public void rebindName(String name, Object newobj)
    {
        throw new IllegalStateException(RB.getString(this, "Resource.Unsupported"));
    }

    /**
     * Removing an association between a name and an object is not
     * supported; this always throws an IllegalStateException.
     * @see ResourceContainer
     * @see #bindName(String, Object)
     * @see #rebindName(String, Object)
     * @see #unbindName(String)
     */
    public void unbindName(String name)
    {
        throw new IllegalStateException(RB.getString(this, "Resource.Unsupported"));
    }

    /**
     * Resolves a given name and returns an object that can operate
     * transactions over that name.  This will return a Resource for a given
     * Resource tree name.
     * @see ResourceContainer
     * @see cydarex.jrun.Resource
     * @param name is the name of the binding
     * @return an object that can operate on that name.  This is
     * implementation-specific.
     */
    public Object resolveName(String name)
    {
        // Name lookup delegates to getResource, so the result is a Resource or whatever the
        // subclass returns for a missing name.
        return this.getResource(name);
    }

    /**
     * Check to see if a given name is bound to this ResourceContainer.
     * @see ResourceContainer
     * @see cydarex.jrun.Resource
     * @see #containsResource(String)
     * @param name The name whose existence is checked for
     * @return true if the name is bound, false otherwise
     */
    public boolean containsName(String name)
    {
        return this.containsResource(name);
    }

    /**
     * A count of the number of names in this ResourceContainer.
     * @see ResourceContainer
     * @see #containsResource(String)
     * @see #getResourceCount()
     * @return the number of names in the enclosing ResourceTree
     */
    public int getNameCount()
    {
        return this.getResourceCount();
    }

    /**
     * Return the name at a given index in the file tree
     * @see ResourceContainer
     * @see #containsResource(String)
     * @see #getResource(int)
     * @param index the index of the resource to get
     * @return the name of the resource at this index
     */
    public String getName(int index)
    {
        // Calls getName on the resource at index, so a null entry there throws a
        // NullPointerException.
        return this.getResource(index).getName();
    }

    /**
     * Obtain a list of all the names bound in the given resource container.
     * @see ResourceContainer
     * @see cydarex.jrun.Resource
     * @see #getResourceNames()
     * @see #getResourceCount()
     * @return an Enumeration of all the Strings bound as names in this
     * container
     */
    public Enumeration getNames()
    {
        return this.getResourceNames();
    }

    /**
     * toString for the resource container just returns the name of the
     * ResourceContainer
     * @see #getName()
     */
    public String toString()
    {
        // Rests on getName, so the Nil-backed proxies throw here too.
        return this.getName();
    }

    /**
     * The ResourceContainer methods are redeclared abstract so that every concrete subclass has to
     * supply each one.
     */
    public abstract String getRealPath(String name);

    public abstract Enumeration getResourceNames();

    public abstract boolean containsResource(String name);

    public abstract Resource createResource(String name) throws IOException;

    public abstract ResourceContainer createResourceContainer(String name) throws IOException;

    public abstract Resource getResource(String name);

    public abstract int getResourceCount();

    public abstract Resource getResource(int index);

    public abstract Resource[] getResources();

    public abstract String getRealPath();

    public abstract boolean isReadable();

    public abstract boolean isWritable();

    public abstract boolean exists();

    public abstract void delete() throws IOException;

    public abstract void renameTo(String name) throws IOException;

    public abstract long getSize();

    public abstract long getLastModified();

    public abstract OutputStream getOutputStream() throws IOException;

    public abstract InputStream getInputStream() throws IOException;

    public abstract String getName();
}
