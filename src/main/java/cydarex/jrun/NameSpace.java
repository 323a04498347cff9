package cydarex.jrun;

import java.util.Enumeration;

/**
 * NameSpace defines the interface to tables of bindings between logical
 * names and objects. Logical names exist to allow JRun components to be highly
 * configurable without exposing specific implementations or dependencies
 * on those implementations. For example, Java classes or objects can be bound
 * to names and then referenced by that name instead of explicit strings.
 * <p/>
 * Although NameSpace implementations may treat names as Strings, they may
 * also be implemented as arrays of objects (such as URLs) to represent
 * hierarchical structures such as the javax.naming.* package (JNDI).
 * <p/>
 * Other JRun services may use such an implementation to locate the single
 * instance of a service.
 * <p/>
 */
public abstract interface NameSpace
{
    /**
     * Binds a name to an object under the given name. The implementation decides
     * whether to support duplicate names or to throw an exception if one
     * already exists.
     *
     * @param name name to use that will refer to this object.
     * @param object Object to refer to when the specified name is resolved.
     */
    void bindName(String name, Object object);

    /**
     * Unbinds an object bound under the specified name. Calling this method with an
     * unknown name should not generate an error.
     *
     * @param name name that should be removed.
     */
    void unbindName(String name);

    /**
     * Return the object that is bound to the specified name.
     *
     * @param name Name of the object to return.
     */
    Object resolveName(String name);

    /**
     * Indicates if the specified name is bound to an object in this name space.
     *
     * @param name name to check for the existence of.
     * @return True if such an object exists, otherwise false.
     */
    boolean containsName(String name);

    /**
     * Returns the number of objects bound in this name space.
     *
     * @return The number of objects bound to a name in this name space.
     */
    int getNameCount();

    /**
     * Returns an Enumeration over the names bound in this name space.
     *
     * @return An Enumeration of the names stored in this name space.
     * @see #getNameCount
     */
    Enumeration getNames();
}
