/*
 * Null-object Resource: a single shared instance, reached through INSTANCE or instance(), whose
 * every operation throws IllegalStateException. ResourceProxy stores it in place of null, so using
 * a proxy with no target fails at once with this exception instead of a NullPointerException.
 */
package cydarex.jrun.resource;

import cydarex.jrun.Resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A Resource implementation that throws IllegalStateExceptions
 * when any of its methods are invoked.
 */
public class NilResource
implements Resource
{
    public static final NilResource INSTANCE = new NilResource();

    /**
     * Private, so INSTANCE is the only object of this class.
     */
    private NilResource()
    {
    }

    public static Resource instance()
    {
        return INSTANCE;
    }

    public String getName()
    {
        throw new IllegalStateException();
    }

    public long getSize()
    {
        throw new IllegalStateException();
    }

    public InputStream getInputStream()
        throws IOException
    {
        throw new IllegalStateException();
    }

    public void renameTo(String name)
        throws IOException
    {
        throw new IllegalStateException();
    }

    public OutputStream getOutputStream()
        throws IOException
    {
        throw new IllegalStateException();
    }

    public long getLastModified()
    {
        throw new IllegalStateException();
    }

    public boolean isWritable()
    {
        throw new IllegalStateException();
    }

    public boolean isReadable()
    {
        throw new IllegalStateException();
    }

    public void delete()
        throws IOException
    {
        throw new IllegalStateException();
    }

    public boolean exists()
    {
        throw new IllegalStateException();
    }

    public String getRealPath()
    {
        throw new IllegalStateException();
    }

}
