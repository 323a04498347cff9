package cydarex.jrun.servlet;

import javax.servlet.ServletInputStream;

/**
 * Request body for a chained servlet: the bytes the previous servlet in the chain wrote. The
 * byte array is traded with the response's output buffer, so it is never copied and never null.
 */
class ChainedInputStream extends ServletInputStream
{
    /**
     * Starts with an empty array of the response's flush size, so getByteArray has an array to
     * hand back before any setByteArray.
     */
    private ReusableByteArrayInputStream in =
        new ReusableByteArrayInputStream(new byte[JRunResponse.defaultFlushSize], 0);

    /**
     * Reads the first inlen bytes of inBytes from the start.
     */
    void setByteArray(byte[] inBytes, int inlen)
    {
        in.setByteArray(inBytes, inlen);
    }

    /**
     * Returns the internal array itself.
     */
    byte[] getByteArray()
    {
        // The caller gets the array itself. Writing into it changes what the stream has still to
        // return.
        return in.getByteArray();
    }

    public int read()
    {
        return in.read();
    }

    public int read(byte[] b, int off, int len)
    {
        return in.read(b, off, len);
    }

    public long skip(long n)
    {
        return in.skip(n);
    }

    public int available()
    {
        return in.available();
    }

    public boolean markSupported()
    {
        return true;
    }

    public void mark(int readlimit)
    {
        in.mark(readlimit);
    }

    public void reset()
    {
        in.reset();
    }
}
