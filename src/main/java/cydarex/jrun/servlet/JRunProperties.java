/*
 * Reads container settings from servlet init parameters: the root directory, the output buffer
 * size, the servlet mapped to a MIME type, and a numbered table of path translations. The buffer
 * size and the text/html mapping are looked up once and then kept in fields.
 */
package cydarex.jrun.servlet;

import cydarex.jrun.ServiceConfig;
import cydarex.jrun.util.FlatHashtable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;

public class JRunProperties extends ServiceConfig
{
  private String propertyPath;

  public JRunProperties(ServletConfig config) {
    super(config);
    init();
  }

  public JRunProperties(ServletConfig config, InputStream is) throws IOException {
    super(config, is);
    init();
  }

  private void init()
  {
    propertyPath = getInitParameter( "jrun.rootdir" );
    expandVariables();
  }

  public String getPropertiesPath()
  {
    return propertyPath;
  }

  private int bufferSize = -1;

  public int getOutputBufferSize()
  {
    // -1 means not yet read; a missing, empty or non-numeric outputbuffersize gives 4096.
    if(bufferSize == -1) {
      try {
	String TMP_STRING = getInitParameter("outputbuffersize");

	if( TMP_STRING == null || TMP_STRING.length() == 0 ) {
	  bufferSize = 4096;
	}
	else {
	  bufferSize = Integer.valueOf(TMP_STRING);
	}
      }
      catch( Exception btw1 ) {
	bufferSize = 4096;
      }
    }
    return bufferSize;
  }


  /**
   * The separate used flag lets a null mapping for text/html be cached too, so a missing property
   * is not looked up again.
   */
  private String[] mimeCache = new String[1];
  private boolean[] mimeCacheUsed = new boolean[1];
  private static final String TEXT_HTML = "text/html";
  private static final int TEXT_HTML_INDEX = 0;

  public String getMimeMapping(String type) {
    if(TEXT_HTML.equals(type)) {
      //allows us to avoid doing the property lookup over and over for the same type
      if(!mimeCacheUsed[TEXT_HTML_INDEX]) {
	mimeCache[TEXT_HTML_INDEX] = getMapping(type);
	mimeCacheUsed[TEXT_HTML_INDEX]=true;
      }
      return mimeCache[TEXT_HTML_INDEX];
    }
    else
      return getMapping(type);
  }

  private String getMapping(String mimeType) {
    return getInitParameter("webapp.mime-servlet." + mimeType);
  }

  public Enumeration getPathTransKeys()
  {
    int pcount = 0;
    Hashtable ht = new FlatHashtable();

    // A missing or non-numeric webapp.pathcount leaves zero entries.
    try {
      pcount = Integer.parseInt(getInitParameter("webapp.pathcount"));
    }
    catch( Exception any_error ) {
    }

    String from;

    // Entries are read as webapp.path0.from, webapp.path1.from and so on, up to pcount-1; equal
    // from values collapse into one key.
    for( int i=0; i<pcount; i++ ) {
      from = getInitParameter( "webapp.path" + i + ".from" );
      ht.put( from, from );
    }

    return ht.keys();
  }

  public String getPathTransValue( String from )
  {
    int pcount = 0;

    try {
      pcount = Integer.parseInt(getInitParameter("webapp.pathcount"));
    }
    catch( Exception any_error ) {
    }

    String _from;
    String _to;

    // Compares from case-insensitively with each entry in index order and returns the first
    // matching to value, or null when none match.
    for( int i=0; i<pcount; i++ ) {
      _from = getInitParameter( "webapp.path" + i + ".from" );
      _to = getInitParameter( "webapp.path" + i + ".to" );

      if( from.equalsIgnoreCase( _from ) ) {
	return _to;
      }
    }

    return null;
  }

}
