package cydarex.jrun.servlet;

import java.io.IOException;

/**
 * Output stream used for included servlet responses.
 */

class IncludeOutputStream
    extends JRunOutputStream
{

    // Package Constructors -----------------------------------------------

    IncludeOutputStream(ServletBAOS bufStream)
    {
	super(bufStream);
    }


    // Public Methods ---------------------------------------------------

    public void close()
	throws IOException
    {
	// Commits the buffer only once; later calls do nothing.
	if(!closed)
	{
	    bufStream.commit();
	    closed = true;
	}
    }
}
