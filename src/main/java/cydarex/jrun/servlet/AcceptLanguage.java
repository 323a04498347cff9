package cydarex.jrun.servlet;

import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Parses an Accept-Language style list into Locale objects ordered by falling quality. "*" is kept
 * apart as a flag with its quality.
 */
public class AcceptLanguage {

    private void parse(String language)
    {
	String Token = null;
	// language must not be null; the constructors map null to "". An empty string yields no tokens
	// and so no locales.
	StringTokenizer Tokens = new StringTokenizer(language, ",");

	String Return = null;
	Vector temp_v = null;
	Vector temp_Qv = null;
	String LangCode = null;
	String CountryCode = null;
 	double QVal = 0;

        
	for(; Tokens.hasMoreTokens(); ) {
		
	    Token = Tokens.nextToken().trim();
	    LangCode= getLanguage(Token);
	    CountryCode= getCountry(Token);
	    QVal = getQVal(Token);


    // *;QVal or * alone: only flagged together with its quality value,
    // it is not added to the list of locales.
	    if (LangCode.equals("*")) {
		asterisk = true;
		asterisk_value = QVal;
	    } else {
		// Language is lowercased and country uppercased, so "en-us;q=0.8" becomes Locale("en",
		// "US") with 0.8. Quality 0 or below, or an unparsable q, drops the entry.
		if(QVal > 0)
		    insert(new Locale(LangCode.toLowerCase(),
              CountryCode.toUpperCase()), QVal);
	    }
	}


	// Qv is released after parsing, so insert only works inside parse. reset makes a new Qv before
	// it parses.
	Qv = null;
    }

    public AcceptLanguage(String language) {
        if (language == null) {
            parse("");
        }else{
            parse(language);
        }
    }
    public AcceptLanguage(String[] languages) {
        if (languages == null) {
            parse("");
        }else{
            parse(convertArray(languages));
        }
    }
    public AcceptLanguage(Enumeration languages) {
        if (languages == null) {
            parse("");
        }else{
            parse(convertEnum(languages));
        }
    }



    private String convertArray(String[] languages) {
        StringBuffer Sb = new StringBuffer();
        boolean first = true;
        for (int i=0;i<languages.length;i++) {
            if (first) {
                first=false;
            }else{
                Sb.append(",");
            }
            Sb.append(languages[i]);
        }
        return Sb.toString();       
    }
    private String convertEnum(Enumeration languages) {
        StringBuffer Sb = new StringBuffer();
        boolean first = true;
        while (languages.hasMoreElements()) {
            if (first) {
                first=false;
            }else{
                Sb.append(",");
            }
            Sb.append((String) languages.nextElement());
        }
        return Sb.toString();       
    }


    public void reset(String language)
    {
	v = new Vector();
   	Qv = new Vector();
    	asterisk = false;
    	asterisk_value = 0;

    	parse(language);
    }


    public void reset(String[] language)
    {
        reset(convertArray(language));
    }

    
       public void reset(Enumeration language)
    {
        reset(convertEnum(language));
    }
    

    /**  Method retreiving the language/country info.
     *  Extract the part before the first ";" if found. Everything after
     *  is discarded.
     *  Example: en-us;Qvalue
     *  Returns "en-us".. Qvalue gets discarded since we do not need it.
     */
    private String removeQualityFactor(String token) {
	String Return = null;
	int idx = token.indexOf(";");
	
	if(idx != -1) {            // quality factor present
	    Return = token.substring(0, idx).trim();
	}
	else {
	    Return = token;
	}
	return (Return);
    }


    /**  Method retreiving the language ( 2 ISO=639).
     *  Extract the part before the first "-" if found otherwise, all the 
     *  string is considered as the language code.
     *  Example: en-us
     */

    private String getLanguage(String token)
    {
	String Return = null;
	token = removeQualityFactor(token);
	int idx = token.indexOf("-");

	// A leading hyphen, as in "-us", gives an empty language. Only the first hyphen splits, so
	// "zh-hant-tw" gives language "zh".
	if (idx == 0)
	    Return = "";
	else if(idx == -1) {            // no country code present
	    Return = token;
	}
	else {
	    Return = token.substring(0, idx);
	}
	return Return;
    }


    /**
     *  Method retreiving the country code (2 ISO-3166).
     *  We need to extract the part after the first "-" char.
     *  e.g. fr- would return "" and not fr
     */

    private String getCountry(String token)
    {
	String Return = null;
	token = removeQualityFactor(token);
	int idx = token.indexOf("-");

	// The country is everything after the first hyphen, so "zh-hant-tw" gives "hant-tw". A
	// trailing hyphen or no hyphen gives "".
	if (idx == token.length()-1)    // hyphen is at the end of the string
	{
	    Return = "";
	}
	else if (idx == -1)              // no hyphen
	{
	    Return = "";
	}
	else {
	    Return = token.substring(idx+1);
	}
	return Return;
    }


     /**
      * method which return the Q value of the localecode entry.
      * If no Q defined, we retur 1.
      */

    private double getQVal(String token)
    {
	double Return =     0.0 ;
	int idx = token.indexOf(";");
	String Qval = null;
	
	// case nothing after the semicolon
	if (idx == token.length()-1 ) {
	    return 1;
	}

	if (idx != -1)
	{
	// extract all after the ";". Check the "q" value and
	// then, we check the Qvalue and return this value
	    Qval = token.substring(idx+1).trim();
	    
	    if (!Qval.startsWith("q")) {
		return 1;
	    }
	    else {
	// extract all after the "q="
	        Qval = Qval.trim();
                idx =  Qval.indexOf("=");
                                
    //////// There is a "q" value but nothing defined.
                if (idx == Qval.length()-1) return 1;
                
                if (idx == -1) return 1;
                else {
		    Qval = Qval.substring(idx+1).trim();
                }

		try {
		    Return = Double.valueOf(Qval).doubleValue();
		}
		catch(Exception e) {
		    Return = 0;
		}
		return Return;
	    }
	} // end "token contains ";" "q" and "="

        // no ';' defined . So, no Qvalue defined --> Qvalue = 1
	return 1;
    }

    public boolean isSpecialRangePresent() {
	return asterisk;
    }

    public double getSpecialRangeValue() {
	return asterisk_value;
    }


    private void insert(Locale locale, double Q){		    	
      boolean found = false;      
      int i;

      // remove an existing entry with the same language and country
      for(i=0; i<v.size(); i++) {
        Locale tmp_l = (Locale) v.elementAt(i);
        // Duplicates match on language and country ignoring case. With "en-us;q=0.3,en-US;q=0.9"
        // only the later entry and its 0.9 remain.
        if(tmp_l.getLanguage().equalsIgnoreCase(locale.getLanguage())
          && tmp_l.getCountry().equalsIgnoreCase(locale.getCountry())) {
          v.removeElementAt(i);
          Qv.removeElementAt(i);
          break;
         }
      }        
 
      i=0;
      // find position for adding data
      for (; i<Qv.size(); i++) {
        // Strict greater-than places ties after existing entries, so equal qualities keep header
        // order.
        if (Q>((Double)Qv.elementAt(i)).doubleValue()) break;
      }
    
      v.insertElementAt(locale, i);
      Qv.insertElementAt(new Double(Q), i);
    }

    public Enumeration getLocales() {
      return v.elements();
    }

       public boolean exists() {
	if (v.size() == 0) return false;
	else return true;
    }

    public Locale getFirstLocale() {
      // Throws if no locale was accepted; check exists() first.
      return (Locale) v.elementAt(0);
    }

 
    /**
     * This is the Vector containing the different locale,
     * language/country entries.
     */

    /** values of this class are always sorted **/
    private Vector v = new Vector();
    // contain Locale objects

       // Used during Qvalue management.
       // contains Double object representing 
       // the quality value of the preference
    private Vector Qv = new Vector();
    private boolean asterisk = false;
    private double asterisk_value=0;
    
    public static void main(String args[]) {
	if (args.length != 1) {
	    System.err.println("Usage: AcceptLanguage header");
	    return;
	}
	AcceptLanguage l = new AcceptLanguage(args[0]);
	Enumeration locales = l.getLocales();
	Locale locale = null;
	while (locales.hasMoreElements()) {
	    locale = (Locale) locales.nextElement();
	    System.out.println( "language code: " + locale.getLanguage());
	    System.out.println( "country code: " + locale.getCountry());
	    System.out.println( "language name: " + locale.getDisplayLanguage());
	    System.out.println( "country name: " + locale.getDisplayCountry());
	}
    }
}
