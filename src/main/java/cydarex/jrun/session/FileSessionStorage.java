package cydarex.jrun.session;

import cydarex.jrun.LogManager;
import cydarex.jrun.util.OrderedProperties;
import cydarex.jrun.util.RB;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Session storage implementation that stores data as a set of files in a
 * specified directory.
 *
 */
public class FileSessionStorage implements SessionStorage
{
    String path;

    public FileSessionStorage()
    {
    }

    /**
     * Initializes the session storage prior to its use by the
     * session manager.
     * 
     * @param props Properties for this session storage instance.
     * 
     * @exception IOException If an error occurs during initialization.
     */
    public void init(OrderedProperties props)throws IOException
    {
        // With no "path" property, sessions are stored in the process's working directory.
        path = props.getProperty("path");
        if (path == null)
            path = ".";

        // fix paths as best we can
        path = path.replace('\\', '/');
        // A trailing slash is required because getFilename appends the file name directly to path.
        if (!path.endsWith("/"))
            path = path + '/';

        File f = new File(path);

        // create the path if needed
        if (!f.exists())
        {
            // mkdirs also creates missing parent directories, and it returns false when any of
            // them cannot be created.
            if (! f.mkdirs())
                throw new IOException(RB.getString(this, "FileSessionStorage.ErrorCreatingPath", path));

            LogManager.getLogger().logInfo(RB.getString(this, "FileSessionStorage.PathCreated",path));
        }

        // This also catches an existing plain file at the path, which the exists check above lets
        // through.
        if (!f.isDirectory())
            throw new IOException(RB.getString(this, "FileSessionStorage.PathNotADirectory", path));
    }

    /**
     * Called just before the session storage instance is discarded,
     * typically on shutdown.
     */
    public void destroy()
    {
    }

    /**
     * Store the specified session into this storage.
     * 
     * @param sessionID The unique identifier for the target session.
     * @param data A stream containing the serialized session data.
     * @param length The size of the serialized session data.
     * 
     * @exception IOException If an error occurs while storing the
     *                        session.
     */
    public void store(String sessionID, InputStream data, int length) throws IOException
    {
        String filename = getCheckedFilename(sessionID);

        FileOutputStream  output = null;
        byte[] b = new byte[2048];

        try
        {
            // Opening the stream truncates any existing file for this session, so a failed copy
            // leaves a partial file in place of the old one.
            output = new FileOutputStream(filename);

            int len;
            // Copies at most length bytes in 2048-byte chunks and stops early if the stream ends.
            // A short stream leaves a shorter file without an error. A length of zero or less
            // writes an empty file.
            while ( length > 0 )
            {
                len = data.read(b, 0, b.length);
                if ( len <= 0 ) break;

                output.write(b, 0, len);
                length -= len;
            }
        }
        finally
        {
            if ( output != null ) try { output.close(); } catch (Exception ignored) { }
        }
    }

    /**
     * Retrieve a session from this storage.
     * 
     * @param sessionID The unique identifier for the target session.
     * 
     * @return A stream from which the session can be deserialized.
     * 
     * @exception IOException If the session file cannot be opened.
     */
    public InputStream retrieve(String sessionID) throws IOException
    {
        String filename = getCheckedFilename(sessionID);

        return new FileInputStream(filename);
    }

    /**
     * Remove a session from this storage.
     * 
     * @param sessionID The unique identifier for the target session.
     * 
     * @exception IOException If an error occurs while removing the
     *                        session.
     */
    public void remove(String sessionID) throws IOException
    {
        String filename = getCheckedFilename(sessionID);

        File f = new File(filename);

        // The result of delete is ignored, so removing a missing session does not fail.
        f.delete();
    }

    /**
     * Get the name of the file for the specified session.
     *
     * @param sessionID
     */
    protected String getFilename(String sessionID)
    {
        // Example: with path "data/" and ID "abc", the name is "data/jrun-session-abc.ser".
        return path + "jrun-session-" + sessionID + ".ser";
    }

    /**
     * Get the name of the file for the specified session, making sure
     * that it lies within the storage directory.
     *
     * @param sessionID
     */
    private String getCheckedFilename(String sessionID) throws IOException
    {
        String filename = getFilename(sessionID);
        String base = new File(path).getCanonicalPath();
        // The separator is appended so that a sibling directory sharing the base's name as a
        // prefix, such as "sessions2" beside "sessions", does not pass the startsWith test.
        if (!base.endsWith(File.separator))
            base = base + File.separator;
        // The session ID is joined into the file name unchecked, so an ID holding "../" or a
        // separator could name a file elsewhere. Canonicalizing both paths and requiring a prefix
        // match rejects any target outside the storage directory.
        String target = new File(filename).getCanonicalPath();
        if (!target.startsWith(base))
            throw new IOException("Invalid session identifier");
        return filename;
    }
}
