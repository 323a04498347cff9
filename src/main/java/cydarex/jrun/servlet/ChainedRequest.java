package cydarex.jrun.servlet;

import cydarex.jrun.Logger;
import cydarex.jrun.util.NoCaseContainer;
import cydarex.jrun.util.RB;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

/**
 * This is a base class which takes an HttpServletRequst and
 * adds facilities to read the POST request data as an array of bytes.  
 */
class ChainedRequest extends JRunRequest
{
    NoCaseContainer headers = new NoCaseContainer();
    /**
     * The request body is served from this in-memory stream, filled through setByteArray, not from
     * the wrapped request's input.
     */
    ChainedInputStream cin = new ChainedInputStream();

    /*
      Class Constructor. Takes: An HttpServletRequest. Said
      request, within the constructor, is converted into
      this custom class.
	  
      We needed a custom class responsible for request 
      handling with the following features:

      1. access to the raw input stream data
      2. carry forward unread POST data
    */
    ChainedRequest(HttpServletRequest req, Logger l)
    {
	super(req,l);
    }

    /**
     * Replaces the header container and hands back the one it displaced.
     */
    NoCaseContainer swapHeaders(NoCaseContainer newheaders)
    {
	NoCaseContainer retval = headers;
	headers = newheaders;
	return retval;
    }

    public void setByteArray(byte[] inBytes, int inlen)
    {
	cin.setByteArray(inBytes, inlen);
    }

    public byte[] getByteArray()
    {
	return cin.getByteArray();
    }

    /**
     * Returns all the raw POST data as a <code>ServletInputStream</code>.
     * @see javax.servlet.http.HttpServletRequest#getInputStream()
     */
    public ServletInputStream getInputStream() throws IOException
    {
	return cin;
    }

    /**
     * Returns all the raw POST data as a <code>BufferedReader</code>.
     * You cannot use this method after using <code>getInputStream</code>.
     * @see javax.servlet.http.HttpServletRequest#getReader()
     */
    public BufferedReader getReader() throws IOException
    {
	// getReader is refused once the superclass records a getInputStream call. The reader is built
	// once and reused on later calls.
	if (super.calledGetInputStream)
	    throw new IllegalStateException(RB.getString(this, "JRunRequest.AlreadyGotInputStream"));
	if (super.inReader == null) {
	    String mime = getCharacterEncoding();
	    if (mime == null) {
		// With no declared encoding, body bytes are decoded as ISO-8859-1.
		mime = "ISO-8859-1";
	    }
	    super.inReader = new BufferedReader(new InputStreamReader(cin, mime));
	}
	return super.inReader;
    }
}
