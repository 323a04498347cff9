package cydarex.jrun.session;

import cydarex.jrun.util.OrderedProperties;

import java.io.InputStream;

/**
 * A place where the session service keeps serialized sessions, for swapping and for persistence
 * across restarts. The implementation is named by the persistence.&lt;name&gt;.class property.
 */
public interface SessionStorage
{
    /**
     * Initializes the session storage prior to its use by the
     * session manager.
     *
     * @param props Properties for this session storage instance.
     *
     * @exception java.io.IOException If an error occurs during initialization.
     */
    void init(OrderedProperties props) throws java.io.IOException;

    /**
     * Called just before the session storage instance is discarded,
     * typically on shutdown.
     */
    void destroy();

    /**
     * Store the specified session into this storage.
     *
     * @param sessionID The unique identifier for the target session.
     * @param data A stream containing the serialized session data.
     * @param length The size of the serialized session data.
     *
     * @exception Exception If an error occurs while storing the session.
     */
    void store(String sessionID, InputStream data, int length) throws Exception;

    /**
     * Retrieve a session from this storage.
     *
     * @param sessionID The unique identifier for the target session.
     *
     * @return A stream from which the session can be deserialized, or
     *         <code>null</code> if the session was not found.
     *
     * @exception Exception If an error occurs while reading the session.
     */
    InputStream retrieve(String sessionID) throws Exception;

    /**
     * Remove a session from this storage.
     *
     * @param sessionID The unique identifier for the target session.
     *
     * @exception Exception If an error occurs while removing the session.
     */
    void remove(String sessionID) throws Exception;
}
