package cydarex.jrun.servlet;

import java.io.IOException;
import java.io.Writer;

/**
 * Print writer used for included servlet responses.
 */

class IncludePrintWriter
    extends JRunPrintWriter
{

    // Package Constructors -----------------------------------------------

    IncludePrintWriter(Writer output, ServletBAOS bufStream)
    {
	super(output, bufStream);
	// The writer locks on the shared buffer, so writer and stream output stay serialised.
	this.lock = bufStream;
    }


    // Public Methods ---------------------------------------------------

    public void closeEx()
	throws IOException
    {
	// Pending characters are flushed into the buffer before it is committed.
	outWriter.flush();
	bufStream.commit();
	closed = true;
    }
}
