/*
 * Collects the cookies a servlet sets and writes them as response header values. It also parses
 * cookies out of request Cookie headers. Callers add cookies, then commit writes a Set-Cookie
 * value for each one, plus a Set-Cookie2 value for version-1 cookies, into a MultiKeyContainer.
 * The first cookie also gets Cache-Control and a default Expires header. init clears the list and
 * that flag so the object can be used again. The static getCookies methods feed each header string
 * to parseCookieString and copy the collected Cookie objects into an array.
 */
package cydarex.jrun.servlet;

import cydarex.jrun.util.MultiKeyContainer;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.Cookie;

public class JRunCookieUtils
{
  /**
   * Cookies queued by add, in the order they were added; commit writes them in that order and init
   * empties it. getCookieList returns this same Vector, not a copy.
   */
  private Vector cookieList = new Vector();
  /**
   * Set by the first cookie that commit handles and kept true across later commit calls until
   * init, so the cache headers are considered at most once between init calls.
   */
  private boolean addedCacheControl = false;

  /**
   * Returns the object to its empty state; without the flag reset, a reused instance would never
   * add cache headers again.
   */
  public void init()
  {
    cookieList.setSize( 0 );
    addedCacheControl = false;
  }
  
  /**
   * Appends ";name=value" to the buffer when the value is not null.
   */
  private StringBuffer AVPair( StringBuffer b, String a, String v1 )
  {
    if (v1 != null) {
      b.append(';').append(a).append('=').append(v1);
    }

    return b;
  }

  private String wrapQuote( String val )
  {
    int len = val.length();
    char ch;
    for( int i=0; i<len; i++ ) {
      ch = val.charAt( i );

      if(ch < 0x20 || ch >= 0x7f || "()<>@,;:\\\"/[]?={} \t".indexOf( ch )!= -1) {
        return "\"" + val + "\"";
      }
    }
    return val;
  }

  public void add( Cookie cookie )
  {
    cookieList.addElement( cookie );
  }

  public void commit( MultiKeyContainer headers )
  {
    Cookie cookie;

    // The label lets the inner Cache-Control scan jump straight to the next cookie.
    cookies: for( int i=0, len = cookieList.size(); i<len; i++ ) {
      cookie = (Cookie)cookieList.elementAt( i );

      // Version-1 cookies are written twice, as a Set-Cookie2 value from addVers1 and a plain
      // Set-Cookie value; every other version gets only Set-Cookie.
      if( cookie.getVersion() == 1 ) {
	addVers1( cookie, headers );
	addVers0( cookie, headers );
      }
      else {
	addVers0( cookie, headers );
      }

      // The flag is set before the checks, so this block runs only for the first cookie after
      // init; an empty list adds no cache headers at all.
      if( !addedCacheControl ) {
	addedCacheControl = true;
	String vals[] = headers.getAll( "Cache-Control" );

	if( vals != null ) {
	  for( int j=0; j < vals.length; j++ ) {
	    // An existing exact no-cache="set-cookie" value skips adding Cache-Control and Expires;
	    // the remaining cookies in the list are still written.
	    if( vals[j].equals( "no-cache=\"set-cookie\"" ) ) {
	      continue cookies;
	    }
	  }
	  
	}

	headers.add( "Cache-Control", "no-cache=\"set-cookie,set-cookie2\"" );

	// Expires is set only when absent, so a date the servlet already set is kept.
	if( !headers.containsKey( "Expires" ) ) {
	  headers.put( "Expires", "Thu, 01 Dec 1994 16:00:00 GMT" );
	}
      }
    }
  }

  public Vector getCookieList()
  {
    return cookieList;
  }

  /**
   * Builds the Set-Cookie value in the order name=value, domain, Secure, expires, path, and leaves
   * out a null domain or path. Example: name a, value x, max age 3600 and path /p give
   * a=x;expires=(now plus one hour, GMT);path=/p.
   */
  private void addVers0( Cookie cookie, MultiKeyContainer headers )
  {
    StringBuffer result = new StringBuffer( 100 );

    result.append( cookie.getName() ).append( '=' ).append( cookie.getValue() );
    AVPair( result, "domain", cookie.getDomain() );

    if( cookie.getSecure() ) {
      result.append( ";Secure" );
    }

    int maxage = cookie.getMaxAge();
    
    // A negative max age writes no expires attribute. Zero writes a date one year before now, so
    // the cookie arrives already expired. A positive value adds that many seconds to the current
    // GMT time.
    if( maxage >= 0 ) {
      Calendar expiry = Calendar.getInstance( TimeZone.getTimeZone( "GMT" ) );
      
      if( maxage == 0 ) {
	expiry.add( Calendar.YEAR, -1 );
      }
      else {
	expiry.add( Calendar.SECOND, maxage );
      }
      
      // The formatter needs its own GMT zone, because the Calendar's zone does not carry over to a
      // DateFormat.
      DateFormat formatter = new SimpleDateFormat( "EEE, dd-MMM-yyyy HH:mm:ss 'GMT'" );
      formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
      AVPair( result, "expires", formatter.format( expiry.getTime() ) );
    }

    // vers0
    AVPair( result, "path", cookie.getPath() );
    headers.add( "Set-Cookie", result.toString() );    
  }

  /**
   * Builds the Set-Cookie2 value as name=value followed by version, comment, path, domain, secure,
   * MaxAge and discard; a null comment, path or domain is skipped.
   */
  private void addVers1( Cookie cookie, MultiKeyContainer headers )
  {
    StringBuffer result = new StringBuffer( 100 );
    result.append( cookie.getName() ).append( '=' ).append( cookie.getValue() );
    AVPair( result, "version", "1" );
    AVPair( result, "comment", cookie.getComment() );
    AVPair( result, "path", cookie.getPath() );
    AVPair( result, "domain", cookie.getDomain() );

    if( cookie.getSecure() ) {
      result.append( "; secure" );
    }
      
    int maxage = cookie.getMaxAge(); // default to expire at end of session    
    // MaxAge is always written because the concatenated string is never null; for example, -1
    // gives ;MaxAge=-1; discard.
    AVPair( result, "MaxAge", "" + maxage );
    
    if( maxage < 0 ) {
      result.append("; discard");
    }

    headers.add( "Set-Cookie2", result.toString() );   
  }

  /**
   * Parses every Cookie header value into one array, in header order. Returns null both when there
   * is no Cookie header and when no cookie could be parsed, never an empty array.
   */
  public static Cookie[] getCookies( MultiKeyContainer container )
  {
    String vals[] = container.getAll( "Cookie" );
    
    if( vals == null ) {
      return null;
    }

    Cookie result[] = null;
    Vector cookieList = new Vector();

    for( int i=0; i < vals.length; i++ ) {
      parseCookieString( vals[i], cookieList );
    }

    if( cookieList.size() > 0 ) {
      result = new Cookie[ cookieList.size() ];

      for( int i=0; i < cookieList.size(); i++ ) {
	result[i] = (Cookie)cookieList.elementAt( i );
      }
    }
    
    return result;
  }

  /**
   * Works like the container form for a single string; null input returns null.
   */
  public static Cookie[] getCookies( String cookieString )
  {

    if( cookieString == null ) {
      return null;
    }
    
    Cookie result[] = null;
    Vector cookieList = new Vector();
	
    parseCookieString( cookieString, cookieList );
    
    if( cookieList.size() > 0 ) {
      result = new Cookie[ cookieList.size() ];
      
      for( int i=0; i < cookieList.size(); i++ ) {
	result[i] = (Cookie)cookieList.elementAt( i );
      }
    }

    return result;
  }

  private static void parseCookieString2( String cookieString, Vector cookieList )
  {
    StringTokenizer mainTokens = new StringTokenizer( cookieString, ",;" );
    String eachCookieString;
    String aName, aValue;

    while( mainTokens.hasMoreTokens() ) {
      // each token is parsed on its own; no cookie or version carries over
      Cookie currentCookie = null;
      int cookieVersion = 0;
      eachCookieString = mainTokens.nextToken();

      StringTokenizer eachCookieTokens = new StringTokenizer( eachCookieString, "=" );
      aName = eachCookieTokens.nextToken().trim();
      aValue = null;

      if( eachCookieTokens.hasMoreTokens() ) {
	aValue = eachCookieTokens.nextToken( "" ).trim();
      }

      if( aName.equalsIgnoreCase( "$version" ) ) {
	cookieVersion = getIntCookieValue( aValue );

	if( currentCookie != null ) {
	  currentCookie.setVersion( cookieVersion );
	}
      }

      if( !aName.startsWith( "$" ) ) {
	currentCookie = null;

	try {
	  currentCookie = new Cookie( aName, aValue );
	  currentCookie.setVersion( cookieVersion );
	  cookieList.addElement( currentCookie );
	}
	catch( IllegalArgumentException btw ) {
	  currentCookie = null;
	  System.err.println( "Cannot create cookie: " + aName ); 
	}
      }
      else {	
	if( aName.equalsIgnoreCase( "$path" ) ) {
	  if( currentCookie != null ) {
	    currentCookie.setPath( aValue );
	  }
	}
	else if( aName.equalsIgnoreCase( "$domain" ) ) {
	  if( currentCookie != null ) {
	    currentCookie.setDomain( aValue );
	  }
	}
      }
    }
  }

  /**
   * Splits the string into comma-separated cookies, each made of
   * semicolon-separated name=value pairs, and adds the parsed cookies to the list.
   */
  private static void parseCookieString( String cookieString, Vector cookieList )
  {
    int lastToken = 0, nextToken = 0;
    String eachCookieString;
    Cookie currentCookie = null;
    String aName, aValue;
    int cookieVersion = 0;
    int lastPair = 0, nextPair = 0;

    while( nextToken != -1 ) {
      nextToken = cookieString.indexOf( ",", lastToken );

      if( nextToken == -1 ) {
	eachCookieString = cookieString.substring( lastToken );
      }
      else {
	eachCookieString = cookieString.substring( lastToken, nextToken );
      }

      // Position, current cookie and version reset for each comma segment, so $Version, $Path and
      // $Domain never reach past a comma.
      lastPair = 0;
      nextPair = 0;
      currentCookie = null;
      cookieVersion = 0;

      while( nextPair != -1 ) {
	nextPair = eachCookieString.indexOf( ";", lastPair );
	String aPair;

	if( nextPair == -1 ) {
	  aPair = eachCookieString.substring( lastPair );
	}
	else {
	  aPair = eachCookieString.substring( lastPair, nextPair );
	}

	// A pair with no '=' yields a null value. Values keep any quotes; only $Version values are
	// unquoted, by getIntCookieValue.
	int equal = aPair.indexOf( "=" );

	if( equal == -1 ) {
	  aName = aPair.trim();
	  aValue = null;
	}
	else {
	  aName = aPair.substring( 0, equal ).trim();
	  aValue = aPair.substring( equal + 1 ).trim();
	}
	
	// $Version sets the version for the cookies that follow in this segment and also updates the
	// cookie created just before it.
	if( aName.equalsIgnoreCase( "$version" ) ) {
	  cookieVersion = getIntCookieValue( aValue );

	  if( currentCookie != null ) {
	    currentCookie.setVersion( cookieVersion );
	  }
	}

	// Each name not starting with $ makes a new cookie. Example: "$Version=1; a=x; $Path=/p, b=y"
	// gives a with version 1 and path /p, and b with version 0 and no path.
	if( !aName.startsWith( "$" ) ) {
	  try {
	    currentCookie = new Cookie( aName, aValue );
	    currentCookie.setVersion( cookieVersion );
	    cookieList.addElement( currentCookie );
	  }
	  catch( IllegalArgumentException btw ) {
	    // A rejected name leaves no current cookie, so a following $Path or $Domain is dropped
	    // instead of landing on an earlier cookie.
	    currentCookie = null;
	    System.err.println( "Cannot create cookie: " + aName ); 
	  }
	}
	else {	
	  if( aName.equalsIgnoreCase( "$path" ) ) {
	    if( currentCookie != null ) {
	      currentCookie.setPath( aValue );
	    }
	  }
	  else if( aName.equalsIgnoreCase( "$domain" ) ) {
	    if( currentCookie != null ) {
	      currentCookie.setDomain( aValue );
	    }
	  }
	}

	// When nextPair is -1 this resets to 0, but the loop test already ends the segment.
	lastPair = nextPair + 1;
      }

      lastToken = nextToken + 1;
    }
  }

  /**
   * Strips one pair of surrounding double quotes and parses an int. Any failure, including null or
   * non-numeric text, yields 0. For example, 1 in quotes gives 1 and x gives 0.
   */
  protected static int getIntCookieValue( String v )
  {
    int val = 0;

    try {

      // Handle quoted strings
      if( v.startsWith( "\"" ) && v.endsWith( "\"" ) ) {
	v = v.substring( 1, v.length() - 1 );
      }

      val = Integer.parseInt( v );
    }
    catch( Exception btw ) {
      val = 0;
    }

    return val;
  }
}
