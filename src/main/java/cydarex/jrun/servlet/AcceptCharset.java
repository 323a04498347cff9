package cydarex.jrun.servlet;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Parses an Accept-Charset style list into charsets ordered by falling quality. The "*" entry is
 * not listed; it is kept as a flag plus its quality.
 */
public class AcceptCharset {

    private void parse(String charset)
    {
	Vector temp_v = null;
	Vector temp_Qv = null;
	double QVal = 0;

	if(charset.length() > 0) {

	    StringTokenizer Tokens = new StringTokenizer(charset, ",");
	    String Token = null; 
            
	    for(; Tokens.hasMoreTokens(); ) {
		
		Token = Tokens.nextToken().trim();
		String Charset= getCharset(Token);
		QVal = getQVal(Token);


                // we do not deal with * QValue other than creating a flag and 
                // put the associated quality in the asterick_value filed
                if (Charset.equals("*")) {

    		    asterisk = true;
    		    asterisk_value = QVal;
    		} else {
		    // Entries with quality 0 or below are dropped. So is an unparsable q, which getQVal
		    // turns into 0.
		    if(QVal > 0)
			insert(Charset, QVal);
		    
		}
	    }
	}

	// Qv is released once parsing ends, so insert only works during parse. reset makes a new Qv
	// before parsing again.
	Qv = null;
    }

    public AcceptCharset(String charset) {
        if (charset == null) {
            parse("");
        }else{
            parse(charset);
        }
    }


    public AcceptCharset(String[] charsets) {
        if (charsets == null) {
            parse("");
        }else{
            parse(convertArray(charsets));
        }
    }


    public AcceptCharset(Enumeration charsets) {
        if (charsets == null) {
            parse("");
        }else{
            parse(convertEnum(charsets));
        }
    }


    private String convertArray(String[] charsets) {
        StringBuffer Sb = new StringBuffer();
        boolean first = true;
        for (int i=0;i<charsets.length;i++) {
            if (first) {
                first=false;
            }else{
                Sb.append(",");
            }
            Sb.append(charsets[i]);
        }
        return Sb.toString();
    }
    private String convertEnum(Enumeration charsets) {
        StringBuffer Sb = new StringBuffer();
        boolean first = true;
        while (charsets.hasMoreElements()) {
            if (first) {
                first=false;
            }else{
                Sb.append(",");
            }
            Sb.append((String) charsets.nextElement());
        }
        return Sb.toString();
    }

    public void reset(String charset)
    {
	v = new Vector();
    	Qv = new Vector();
    	asterisk = false;
    	asterisk_value = 0;

	parse(charset);
    }

    public void reset(String[] charsets) {
        reset(convertArray(charsets));        
    }

    public void reset(Enumeration charsets) {
        reset(convertEnum(charsets));        
    }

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


    private String getCharset(String token)
    {
	String Return = removeQualityFactor(token);
	if(Return.length()==0)
	    return "";
	else
	    return Return;
    }


     /**
      * method which return the Q value of the Charset entry.
      * If no Q defined, we retur 1.
      */

    private double getQVal(String token)
    {
	// Examples: "utf-8;q=0.7" gives 0.7, "utf-8;q=abc" gives 0, "utf-8" gives 1. A trailing ";", a
	// parameter not starting with "q" and a "q" with no value after "=" all give 1.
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
	    
	    if (!Qval.startsWith("q"))
		return 1;
	    else {
	        // extract all after the "q="
	        Qval = Qval.trim();
                idx =  Qval.indexOf("=");
                                
                // There is a "q" value but nothing defined.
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


    private void insert(String Charset, double Q)
    {
        int i=0;
        // Search first is the charset already exists.
        // If so, we remove to re-insert it

        // Remove data if already exists.
	if (v.contains(Charset)) {
	    // A repeated charset replaces the earlier entry and its quality. Matching here is
	    // case-sensitive, unlike getFirstCharsetExclude.
	    int index = v.indexOf(Charset);
	    v.removeElementAt(index);
	    Qv.removeElementAt(index);
	}

	i=0;
        // find position for adding data
        for (; i<Qv.size(); i++) {
            // Strict greater-than puts a new entry after existing ones of equal quality, so ties
            // keep header order. Example: "a;q=0.5,b;q=0.8,c;q=0.5" gives b, a, c.
            if (Q>((Double)Qv.elementAt(i)).doubleValue()) break;
        }
	v.insertElementAt(Charset, i);
	Qv.insertElementAt(new Double(Q), i);
    }

    public Enumeration getCharsets() {
	return v.elements();
    }

    public boolean exists() {
	if (v.size() == 0) return false;
	else return true;
    }

    public String getFirstCharset() {
	String Return = null;
	// Throws if no charset was accepted; check exists() first.
	Return = (String) v.elementAt(0);
	return Return;
    }

    public String getFirstCharsetExclude(String charsetExcluded) {
	Enumeration charsets = null;
	// Returns the first charset not equal to the excluded one, ignoring case. If every entry
	// matches, the last entry comes back; if the list is empty, the excluded name itself does.
	String Return = charsetExcluded;

	charsets = getCharsets();
	while (charsets.hasMoreElements()) {
	    Return = (String) charsets.nextElement();
	    if (!Return.equalsIgnoreCase(charsetExcluded)) break;
	}
	return Return;
    }


/** values of this class are always sorted **/
    private Vector v = new Vector();
	// contain charsets as elements.

    private Vector Qv = new Vector();

           // Used during Qvalue management.
           // contains Double object representing 
           // the quality value of the preference


	// set when a "*" entry was found.
    private boolean asterisk = false;

	// quality value of the "*" entry.
    private double asterisk_value=0;

    public static void main(String args[]) {
	if (args.length != 1) {
	    System.err.println("Usage: AcceptCharset header");
	    return;
	}
	AcceptCharset l = new AcceptCharset(args[0]);
	Enumeration charsets = l.getCharsets();
	String charset = null;
	while (charsets.hasMoreElements()) {
	    charset = (String) charsets.nextElement();
    	    System.out.println( "charset: " + charset );
	}
    }
}
