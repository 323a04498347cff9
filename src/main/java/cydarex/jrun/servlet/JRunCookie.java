package cydarex.jrun.servlet;

import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;

/**
 *  JRunCookie is a class that extends the servlet API Cookie class
 *  to add a little bit of functionality to cookies like multiple keys.
 *
 */
public class JRunCookie extends Cookie
{
    Properties subKeys;

    /**
     * Creates a copy of the given cookie, optionally parsing its value
     * for subkeys.
     */
    public JRunCookie(Cookie orig, boolean keepSubKeys)
    {
	// Copies the name and value, then only attributes the original actually sets. Null comment,
	// domain and path are skipped.
	this(orig.getName(), orig.getValue());

	if(keepSubKeys)
	{
		parseForSubKeys(orig.getValue());
	}

	if(orig.getComment() != null) 
	{
	    super.setComment(orig.getComment());
	}

	if(orig.getDomain() != null)
	{
	    super.setDomain(orig.getDomain());
	}

	if(orig.getPath() != null)
	{
	    super.setPath(orig.getPath());
	}

	super.setMaxAge(orig.getMaxAge());
	super.setSecure(orig.getSecure());
	super.setVersion(orig.getVersion());


    }


    public JRunCookie(Cookie orig)
    {
        this(orig, true);
    }


    /**
     * Create a cookie with a primary assigned name, subkey name, and 
     * associated value
     */
    public JRunCookie(String cookieName, String subKey, String subValue)
    {
        // The value holds a single "key=value" pair. Neither part is encoded, so '&' or '=' inside
        // them will not parse back.
        super(cookieName, subKey + "=" + subValue);
        subKeys = new Properties();
        subKeys.put(subKey, subValue);
    }

    /**
     * Create a cookie with only the primary key set.
     */
    public JRunCookie(String cookieName, String value)
    {
        super(cookieName, value);
        subKeys = new Properties();
    }


    /**
     * Set the value of the cookie and reload the subkeys if requested.
     *
     */
    public void setValue(String value, boolean loadKeys)
    {
	super.setValue(value);
        // Subkeys are always cleared, even when loadKeys is false.
        subKeys = new Properties();
        if(loadKeys)
	{
            parseForSubKeys(value);
	}
    }


    /**
     * True if there are subkeys in the cookie
     *
     * @return True if there are subkeys in the cookie
     */
    public boolean HasKeys()
    {
        return !subKeys.isEmpty();
    }


    /**
     * Adds the subkey and associated value to the cookie value and to
     * the internal Properties of the class.
     */
    public void addSubKey(String subKey, String subValue)
    {
        // The first subkey replaces the whole value. For example, "plain" plus (a, 1) gives "a=1".
        // Later subkeys are appended with '&', as in "a=1&b=2".
        if(!HasKeys()) 
	{
             super.setValue(subKey + "=" + subValue);
        }else{
            super.setValue(super.getValue() + "&" + subKey + "=" + subValue);
        }

        subKeys.put(subKey, subValue);
    }

    public String get()
    {
        return super.getValue();
    }


    /**
     * Retrieve the value of a subkey
     *
     * @return The value of a subkey
     */
    public String get(String subKey)
    {
        return subKeys.getProperty(subKey);
    }

    private void parseForSubKeys(String value)
    {
        if(value == null) 
	{
            return;
        }

        StringTokenizer tokenize = new StringTokenizer(value, "&");
        StringTokenizer subTokenize;
        String key;
        String keyValue;
        while(tokenize.hasMoreTokens())
	{
            subTokenize = new StringTokenizer(tokenize.nextToken(), "=");
            // A pair is kept only if it splits into exactly two tokens, so "a=", "=b" and "a=b=c"
            // are all dropped.
            if(subTokenize.countTokens() == 2) 
	    {
                key = subTokenize.nextToken();
                keyValue = subTokenize.nextToken();
                subKeys.put(key, keyValue);
            }
        }
    }

    public String toString()
    {
        return super.getValue();
    }
}
