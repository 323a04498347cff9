package cydarex.jrun.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class HTMLTools {

	private static final String CHAR_ENCODING_KEY = "charset=";


	/**
	 * Converts a URL encoded string into a non encoded string. For example, <code>urlDecode( "this+string%20string" )</code> returns "this string string".
	 *
	 * @param s String URL encoded
	 */
	public static String urlDecode( String s )  {

		// With no escapes present, only '+' needs translating.
		if( s.indexOf( '%' )==-1 ) {
			return s.replace( '+', ' ' );
		}

		int len = s.length();
		StringBuffer sb = new StringBuffer();

		for( int i=0; i<len; i++ ) {
			char ch = s.charAt( i );
			if( ch=='+' ) {
				sb.append( ' ' );
			} else if( ( ch=='%' ) && (i+2 < len) && (s.charAt(i+1) != 'u' ) ) {

				char c1 = s.charAt( i+1 );
				char c2 = s.charAt( i+2 );
				if( isHexit(c1) && isHexit(c2) ) {
					sb.append( (char)(hexit(c1 )*16 + hexit(c2)) );
					i+= 2;
				} else {
					sb.append( ch ); // invalid %. ignore it.
				}
			} else if( ( ch=='%' ) && (i+5 < len) && (s.charAt(i+1) == 'u' ) ) {
				char c1 = s.charAt( i+2 ); 
				char c2 = s.charAt( i+3 ); 
				char c3 = s.charAt( i+4 ); 
				char c4 = s.charAt( i+5 ); 
				if( isHexit(c1) && isHexit(c2) && isHexit(c3) && isHexit(c4) ) {
					sb.append( (char)( (hexit(c1)<<12) + (hexit(c2)<<8) + (hexit(c3)<<4) + hexit(c4) ) );
					i+= 5;					
				} else {
					sb.append( ch ); // invalid %. ignore it.	
				}
			} else {
				sb.append( ch );
			}
		}
		return sb.toString();
	}

	private static boolean isHexit(char c) {
		String legalChars = "0123456789abcdefABCDEF";
		return (legalChars.indexOf(c) != -1);
	}

	private static int hexit(char c) {

		if( (c >= '0') && (c <= '9') ) {
			return (c - '0');
		}
		if( (c >= 'a') && (c <= 'f') ) {
			return (c - 'a')+10;
		}
		if( (c >= 'A') && (c <= 'F') ) {
			return (c - 'A')+10;
		}
		// Only reached for non-hex characters, which isHexit has already ruled out.
		return 0;

	}
	
	/**
	 * Converts a non encoded string into a URL encoded string. For example, <code>urlEncode( "this string string" )</code> returns "this+string+string".
	 *
	 * @param s String to encode
	 */
	public static String urlEncode( String s ) {

		return URLEncoder.encode( s );

	}

	/**
	 * Retrieves an HTML page form a web server using the HTTP GET method using the specified fields as document parameters.
	 *
	 * @param url URL to file
	 * @param fields Names and values of the form fields
	 */
	public static String getForm( String url, Hashtable fields )  {

		String request = "";
		boolean first = true;

		for( Enumeration e = fields.keys(); e.hasMoreElements(); ) {

			String key = (String)e.nextElement();
			String val = (String)fields.get( key );

			if( !first ) {
				request += "&";
			}
			// A null key or value in fields would fail here. Pair order follows the Hashtable's
			// enumeration order.
			request += (urlEncode(key) + "=" + urlEncode(val) );

			if( first ) {
				first = false;
			}
		}

		// A '?' is always appended, even when fields is empty.
		return copyURLToString( url+"?"+request );

	}

	/**
     * Retrieves an HTML page form a specified URL.
     *
     * @param url Location of document to copy
     *
     */
    public static String copyURLToString( String url )  {

		StringBuffer outputString = new StringBuffer();
		String line = null;
		DataInputStream dataInStream = null;
		URLConnection urlConn;

		try {
			urlConn = ( new URL( url ) ).openConnection();
			dataInStream = new DataInputStream( urlConn.getInputStream() );

			// readLine treats each byte as a character, and every line ends in CRLF, including the
			// last.
			while( (line=dataInStream.readLine()) != null ) {
				outputString.append( line+"\r\n" );

			}
		} catch( Exception e ) {

			// Failures come back as a string starting with "Error: ", not as an exception.
			return "Error: "+ e.toString();
		}
		return outputString.toString();
	}

	public static void copyURLToFile( String url, String filename ) throws MalformedURLException, IOException {

		DataInputStream dataInStream = null;
		InputStream dataInStream2 = null;
		FileOutputStream fos = null;
		URLConnection urlConn = null;

		urlConn = (new URL(url)).openConnection();
		
		urlConn.connect();    // Connect to server.
		dataInStream2 = (InputStream) urlConn.getContent();  


		File fout = new File(filename); 

		try {
			
			dataInStream = new DataInputStream( dataInStream2 );
			fos = new FileOutputStream( fout );

			byte dataIn;
			boolean bodyStart = true;
			boolean done = false;
			// This holds the last four bytes only while bodyStart is false, to detect the CRLF CRLF
			// sequence that ends the headers.
			char[] buf = new char[]{' ',' ',' ',' '};
			// read bytes until end of stream; the content stream has no headers, so every byte is written
			try {
				while( !done ) {

					dataIn = dataInStream.readByte();		
					if(!bodyStart) {
						for(int q = 0; q < 3; q++) 
							buf[q] = buf[q+1];

						buf[3] = (char) dataIn;		
						if(buf[0] ==  '\r' && buf[1] ==  '\n' &&  buf[2] ==  '\r' && buf[3] ==  '\n') {
							bodyStart = true;
						}		
					}
					// The body starts at the first byte of the content stream.
					if(bodyStart)
						fos.write( dataIn );
				}

			} catch( EOFException eof ) {

			} 
		} catch( IOException ioe ) {

			System.out.println( "copyURLToFile: "+ioe );
		} finally {
		  
			if( dataInStream != null ) {
				try { dataInStream.close(); } catch( IOException ioe2 ) {}
			}
			if( fos != null ) {
				try { fos.close(); } catch( IOException ioe2 ) {}
			}
		}

	}


	/**
	* Parses a string of key/value declarations. Example: NAME1=VALUE1&NAME2=VALUE2&NAME3=VALUE3...
	*
	* @param container The container in which to place the hashtable values
	* @param declarations The delimited string representing the name/value pairs.
	* @param delimiter The delimiter wich seperates the name/value pairs.
	* @param name_value_separation_char The character that seperates the names from the values.
	* @param use_url_decode If true, URL-decode the name/value pairs names and values.
	*
	*/
	public static void parseValues( Hashtable container,
									String declarations,
									String delimiter,
									char 
									name_value_separation_char,
									boolean use_url_decode ) {

		if( (declarations==null) || (container==null) ) {
			return;
		}

		String name = "";
		String value = "";

		int separation_spot = 0;

		StringTokenizer tokenizer = new StringTokenizer( declarations, delimiter );
		String current_pair = "";

		while( tokenizer.hasMoreElements() ) {
			current_pair = ((String)tokenizer.nextElement()).trim();

			if( (current_pair==null) || (current_pair.equals("")) ) {
				continue;
			}
			separation_spot = current_pair.indexOf( name_value_separation_char, 0 );

			if( separation_spot==-1 ) {
				continue;
			}

			name = use_url_decode ? urlDecode( current_pair.substring( 0, separation_spot ) ) :
									current_pair.substring( 0, separation_spot );

			value = "";

			// This is never true, because indexOf returns an index below the length; an empty
			// value comes from "name=" instead.
			if( separation_spot>=current_pair.length() ) {
				value = "";
			} else {
				value = use_url_decode ? urlDecode( current_pair.substring( separation_spot+1 ) ) :
									   current_pair.substring( separation_spot+1 );

				value = value.trim();
			}

			// Check to see if there is another entry with a name that matches
			// this name.
			Vector values = null;
			// For a name already present, an empty value is not added. The first occurrence,
			// though, always stores its value, even an empty one.
			if( container.containsKey(name) ) {
				values = (Vector)container.get(name);
				if( !value.equals("") ) {
					values.addElement( value );
				}
			} else {
				values = new Vector( 1 );
				values.addElement( value );
			}
			container.put( name, values );
		}

	 }

	/**
     * Retrieves an HTML page form a web server using the HTTP POST method using the specified fields as document parameters.
     *
     * @param url URL to file
     * @param fields Names and values of the form fields
     *
     */
	public static String postForm( String url, Hashtable fields )  {

		String request = "";
		boolean first = true;

		for( Enumeration e = fields.keys(); e.hasMoreElements(); ) {

			String key = (String)e.nextElement();
			String val = (String)fields.get( key );

			if( !first ) {
				request += "&";
			}
			request += urlEncode(key) + "=" + urlEncode(val);

			if( first ) {
				first = false;
			}
		}
		return postForm( url, request );

	}

	/**
     * Posts the given parameters over a raw HTTP/1.0 socket connection and
     * returns the response body.
	 *
     * @param url URL to file
     * @param urlparam URL encoded parameters to send
     *
     */
	public static String postForm1( String url, String urlparam )  {

		Socket s = null;

		try {
			URL urlObject = new URL( url );

			String host = urlObject.getHost();
			int port = urlObject.getPort();
			String filePath = urlObject.getFile();
			// A URL with no explicit port falls back to 80.
			if (port == -1)
				port = 80;

			String response = "";

			s = new Socket( host, port );

			DataInputStream dis = new DataInputStream( s.getInputStream() );
			DataOutputStream dos = new DataOutputStream( s.getOutputStream() );

			dos.writeBytes( "POST "+filePath+" HTTP/1.0\r\n"+
							"Content-type: application/x-www-form-urlencoded\r\n"+
							"Content-length: "+urlparam.getBytes().length+"\r\n"+
							"\r\n" );

			dos.writeBytes( urlparam );

			response = "";
			StringBuffer data = new StringBuffer();
			String dline;

			// scroll past HTTP response line(s)
			while( ((dline = dis.readLine()) != null) && ( ! dline.equals("") ) )
				;

			// This appends the blank separator line, or "null" when the stream ended first.
			data.append( dline );
			while( (dline=dis.readLine()) != null ) {

				data.append( dline+"\n" );

			}

			try { s.close(); } catch( Exception e ) {}

			return data.toString();
		} catch( Exception e ) {
			return "Error: "+ e.toString();
		}
	}

	/**
     * Retrieves an HTML page form a web server using the HTTP POST method using the specified URL as a document parameter.
     *
     * @param url URL to file
     * @param urlparam URL to pass along to HTTP server
	 *
     */
	public static String postForm( String url, String urlparam )  {

		String response = null;
		URLConnection urlConn;
		DataOutputStream printout;
		DataInputStream input;

		try {

		  urlConn = new URL(url).openConnection();

		  // Let the system know that we want to do output
		  urlConn.setDoInput (true);
		  urlConn.setDoOutput (true);

		  // No caching, we want the real thing
		  urlConn.setUseCaches (false);

		  // Specify the content type
		  urlConn.setRequestProperty ("Content-type",
									  "application/x-www-form-urlencoded");

		  // This value is never read.
		  int metainf = 1;

		  // Send the query.
		  printout = new DataOutputStream(urlConn.getOutputStream ());
		  printout.writeBytes(urlparam);
		  printout.flush();
		  printout.close();

		  // Read the response line by line
		  response = "";
		  String line;
		  StringBuffer buf = new StringBuffer();
		  input = new DataInputStream(urlConn.getInputStream());

		  while (null != ((line = input.readLine()))) {
			  buf.append(line+"\n");
		  }

		  input.close();
		
		  return buf.toString();

		} catch( Exception e ) {
			// print stack traces to a String and return result
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(baos);
			e.printStackTrace(ps);
			ps.close();
			
			byte[] bytes = baos.toByteArray();
			// This is the deprecated constructor, which fills each character's high byte from the
			// hibyte argument, here 0.
			String tmp = new String(bytes, 0);
			return "Error: "+tmp;
		 
	    }
		
		
	}

    /**
		 * Converts a Query String to a java.util.Hashtable. A Query String is of the
		 * form: [name]=[value]<br><br>
		 *
		 * This [name]=[value] pair may be repeated many times, and each pair may be separated
		 * by the ampersand character '&'.<br>
		 * 
     * @param s String to parse
     */
    public static Hashtable parseQueryString( String s )  {

		if( s == null )
	    throw new IllegalArgumentException();

		Hashtable ht = new Hashtable();
		StringBuffer sb = new StringBuffer();
		StringTokenizer st = new StringTokenizer( s, "&" );

		while( st.hasMoreTokens() ) {

			String pair = st.nextToken();
			int pos = pair.indexOf('=');

			String name, value;
			if( pos == -1 ) {
				name = unescape( pair, sb );
				// A pair with no '=' gets an empty string as its value.
				value = unescape( "", sb );

			} else {
				name = unescape( pair.substring(0, pos), sb );
				value = unescape( pair.substring(pos+1, pair.length() ), sb );
			}

			String[] oldValues;
			// Repeated names build up an array of all their values in the order they appear.
			if( ht.containsKey(name) ) {

				oldValues = (String[]) ht.get( (Object)name );
				String[] newValues = new String[oldValues.length + 1];

				for( int i=0; i< oldValues.length; i++ )
					newValues[i] = oldValues[i];

				newValues[oldValues.length] = value;
				oldValues = newValues;
			} else {

				oldValues = new String[1];
				oldValues[0] = value;
			}

			ht.put( name, oldValues );
		}
		return ht;
	}

	// helper method
	private static String unescape( String s, StringBuffer sb ) {

		sb.setLength( 0 );

		for( int i=0; i<s.length(); i++ ) {

			char c = s.charAt( i );
	    switch( c )  {
	    case '+':
				sb.append( ' ' );
				break;
			case '%':
				// A '%' with too few characters after it throws an IndexOutOfBounds exception
				// rather than IllegalArgumentException.
				if( s.charAt( i+1 ) != 'u' )  {
					try {

						sb.append( (char) Integer.parseInt(s.substring(i+1, i+3), 16) );
						i += 2;

					} catch (NumberFormatException e) {

						throw new IllegalArgumentException();
					}
				} else {
					try {
						sb.append( (char) Integer.parseInt(s.substring(i+2, i+6), 16) );
						i += 5;
					} catch (NumberFormatException e) {

						throw new IllegalArgumentException();
					}
				}
				break;
			default:
				sb.append( c );
				break;
			}
		}
		return sb.toString();
	}

	public static String getCharEncoding( String CTString ) {
		
		// When no charset parameter is present, the result defaults to ISO-8859-1.
		if( (CTString == null) || ( CTString.indexOf(CHAR_ENCODING_KEY) == -1) ) return "ISO-8859-1";
		
		CTString = CTString.substring( CTString.indexOf(CHAR_ENCODING_KEY) + CHAR_ENCODING_KEY.length() );
		int ind = CTString.indexOf(";");
		// Returns the text up to the next ';'. Quotes and trailing spaces are kept as they are.
		if(ind > -1) return CTString.substring(0,ind);

		return CTString;
	}
}
