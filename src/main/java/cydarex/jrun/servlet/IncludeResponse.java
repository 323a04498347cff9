/*
 * Wraps the including servlet's JRunResponse and gives the included servlet its own output stream
 * and writer over bufStream, so that output committed from the buffer is written into the parent
 * response's stream.
 */
package cydarex.jrun.servlet;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * Response wrapper for included servlet responses.
 */

class IncludeResponse
    extends JRunResponse
{

    // Package Private Constructors ----------------------------------------

    IncludeResponse(JRunResponse wrapped)
    {
	super(wrapped);
	// These replace the stream and writer set up by the superclass; closing them commits
	// bufStream.
	out = new IncludeOutputStream(bufStream);
	outWriter = new IncludePrintWriter(new JRunWriter(bufStream), 
					   bufStream);
    }


    // Protected Methods ---------------------------------------------------

    protected OutputStream commitTo(HttpServletResponse response)
	throws IOException
    {
	JRunResponse parent = (JRunResponse)getResponse();
	// The response argument is ignored: committed bytes go to the parent's out stream, placing
	// included output inside the including response.
	return parent.out;
    }
    
}
