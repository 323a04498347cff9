/*
 * Maps lower-case, hyphen-separated locale tags to arrays of character encoding names through a
 * static table that is filled once when the class loads. lookup first tries the full tag and then
 * the language part before the first hyphen.
 */
package cydarex.jrun.servlet;

import java.util.Hashtable;

/**
 * Map a locale to a list of character encodings which
 * should be used to render this locale.
 *
 */
public class Locale2Charset {

    /**
     * Holds the locale tag to String[] table. It is read-only after static init, and lookup hands
     * out these same arrays.
     */
    private static Hashtable map = new Hashtable();

    static {
	// table of locale --> approved encodings
	map.put("en",    new String [] { "iso-8859-1" });
	map.put("en-us", new String [] { "iso-8859-1" });
	map.put("zh-tw", new String [] { "big5" });
	map.put("ja",    new String [] { "shift_jis", "iso-2022-jp", "euc-jp" });
	map.put("ar",    new String [] { "iso-8859-6"});
	map.put("be",    new String [] { "iso-8859-5"});
	map.put("bg",    new String [] { "iso-8859-5"});
	map.put("ca",    new String [] { "iso-8859-1"});
	map.put("cs",    new String [] { "iso-8859-2"});
	map.put("da",    new String [] { "iso-8859-1"});
	map.put("de",    new String [] { "iso-8859-1"});
	map.put("el",    new String [] { "iso-8859-7"});
	map.put("es",    new String [] { "iso-8859-1"});
	map.put("et",    new String [] { "iso-8859-1"});
	map.put("fi",    new String [] { "iso-8859-1"});
	map.put("fr",    new String [] { "iso-8859-1"});
	map.put("he",    new String [] { "iso-8859-8"});
	map.put("hr",    new String [] { "iso-8859-2"});
	map.put("hu",    new String [] { "iso-8859-2"});
	map.put("is",    new String [] { "iso-8859-1"});
	map.put("it",    new String [] { "iso-8859-1"});
	map.put("iw",    new String [] { "iso-8859-8"});
	map.put("ko",    new String [] { "euc-kr"});
	map.put("lt",    new String [] { "iso-8859-2"});
	map.put("lv",    new String [] { "iso-8859-2"});
	map.put("mk",    new String [] { "iso-8859-5"});
	map.put("nl",    new String [] { "iso-8859-1"});
	map.put("no",    new String [] { "iso-8859-1"});
	map.put("pl",    new String [] { "iso-8859-2"});
	map.put("pt",    new String [] { "iso-8859-1"});
	map.put("ro",    new String [] { "iso-8859-2"});
	map.put("ru",    new String [] { "iso-8859-5"});
	map.put("sh",    new String [] { "iso-8859-5"});
	map.put("sk",    new String [] { "iso-8859-2"});
	map.put("sl",    new String [] { "iso-8859-2"});
	map.put("sq",    new String [] { "iso-8859-2"});
	map.put("sr",    new String [] { "iso-8859-5"});
	map.put("sv",    new String [] { "iso-8859-1"});
	map.put("tr",    new String [] { "iso-8859-9"});
	map.put("uk",    new String [] { "iso-8859-5"});
	map.put("zh",    new String [] { "gb2312"});
    }

    /**
     * Keys are all lower case and lookup is case-sensitive, so "en-US" misses the exact entry and
     * falls back to "en". "fr-ca" yields {"iso-8859-1"}. Underscore forms such as "en_US" are not
     * split, and unknown tags return null. The locale must be non-null because Hashtable.get
     * rejects null keys.
     */
    public static String [] lookup(String locale) {
	String [] encodings = (String []) map.get(locale);
	if(encodings == null) {
 	    // may be after a country as well, ie., en-us
 	    int					index = locale.indexOf("-");
 	    if(index != -1) {
                    locale = locale.substring(0, index);
 		    encodings = (String []) map.get(locale);
 	    }
	}
	return encodings;
    }
}
