package cydarex.jrun.util;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Keeps one buffer allocation across many input streams by swapping the source and clearing the
 * read state.
 */
public class ReusableBufferedInputStream extends BufferedInputStream
{

    public ReusableBufferedInputStream(InputStream in)
    {
        super(in);
    }


    // set internal input stream, allows object re-use
    public void setInputStream(InputStream in)
    {
        super.in = in;
        resetBuffer();
    }

    // reset the internal buffer (resets all the BufferedInputStream's
    // state variables)
    public void resetBuffer()
    {
        // Zeroing count and pos discards unread bytes left from the previous stream, and markpos
        // -1 drops any mark.
        count = 0;
        marklimit = 0;
        markpos = -1;
        pos = 0;
    }
}
