package cydarex.jrun.jsp;

import cydarex.jrun.LogManager;
import cydarex.jrun.Logger;
import cydarex.jrun.scripting.ScriptEngineFactory;
import cydarex.jrun.util.RB;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

import sun.net.www.protocol.file.FileURLConnection;

/**
 * Helper routines for translation.
 *
 * This class contains static routines, which perform miscellaneous services at
 * certain points in the translation process.
 *
 * Some of those routines need a TranslationContext left around by the translator.
 *
 * @see #setTranslationContext
 */

public class XTHelper
{

/**
 * Shared by every caller because all helpers are static; holds whatever context was set last, and
 * stays null until setTranslationContext runs, so helpers that need it fall back to defaults.
 */
static private TranslationContext tc = null; //This class only deals with static methods.
                                            // But we still need to know our context.

/////////////////////////////////////////////////////////
// Helpers that have not been JSPLed

/**
 * Set the translation context used by the helpers.
 *
 */

static void setTranslationContext(TranslationContext tc)
{
  XTHelper.tc=tc;
}

/////////////////////////////////////////////////////////
// Helpers called from JSPL methods

/**
 * Check for scripting language availability
 * @param language  A string naming the scripting language
 * @return  null if the language is available
 * @throws Exception if the language isn't available
 */
public static String checkScriptingLanguage(String language) throws Exception {
    // check for engine support
    if (!ScriptEngineFactory.supportsLanguage(language)) {
        // Reports the missing engine by throwing; the null return below is only reached when the
        // language is supported.
        throw new Exception(RB.getString(tc,"XTHelper.NoScriptEngine", language));
    }
    // Returns null rather than a message so a supported language adds no text where the result is
    // used.
    return null;
} 

/**
 * Parse the import declarations
 * @param imports  A String possibly containing java import statements
 * @return   Returns the input String with java statements appropriate for inclusion in scripted code
 */
public static String parseImports(String imports) {

    // Tokens are split on commas only and not trimmed, so "java.util.*, java.io.*" yields "import
    // java.io.*;" with the space kept; an empty input yields an empty string.
    StringTokenizer importStr = new StringTokenizer(imports, ",");
    StringBuffer sb = new StringBuffer();

    // Each import ends with ";" plus the platform line separator, so the generated source uses the
    // host's line endings.
    String endStr = new StringBuffer().append(";").append(System.getProperty("line.separator")).toString();

    while (importStr.hasMoreTokens())
        sb.append(new StringBuffer().append("import ").append(importStr.nextToken()).append(endStr).toString());

    return sb.toString();

}


/**
 * (Maybe) prepare a JSP runtime expression for use in Javascript
 * NOTES: check for disabled javascript? strip crlf, braces?
 *
 */

public static String
prepareRtexpr(String rtexpr){
        // Assumes at least three characters after trimming; for "<%=x%>" this returns "=x%", so
        // the caller must pass a shape whose first two and last characters are wrappers. Shorter
        // input throws StringIndexOutOfBoundsException.
        String trimmed = rtexpr.trim();
        // Drop the first two characters and the last one
        return trimmed.substring(2,trimmed.length()-1);
}

/**
 * Make JRE version from Plugin version
 * e.g. "1.2.2.6" becomes "1,2,2,6"
 * Always 4 levels (remainder is ignored, missing levels become "0").
 *
 */

public static String
jrePluginVersion(String version){
        // Both "." and "-" separate levels, so "1.3.0-01" gives "1,3,0,1".
        int maxlevels=4,level;
        String trimmed = version.trim();
        StringBuffer s=null;
        StringTokenizer st = new StringTokenizer(trimmed,".-");
        String token=null;
        for (level=0; level<maxlevels; level++){
          if (st.hasMoreTokens()){
            token=st.nextToken();
            // Trim all non-digit chars from this token.
            for (int i=0; i<token.length(); i++){
              char ch = token.charAt(i);
              if (!Character.isDigit(ch)){
                // this char isn't a digit, so lop off subsequent chars
                token = token.substring(0,i);
                break;
              }              
            }
            // Strip leading 0's.
            int zeroes=0;
            // Removes leading zeros but keeps the last digit, so "00" and "0" both stay "0",
            // e.g. "1.0" gives "1,0,0,0".
            while (zeroes < token.length() && token.length() > 1 && token.charAt(0)=='0'){
              token = token.substring(1,token.length());
              zeroes++;
            }
            
          }
          else{
            token="0"; 
          }
          // The first token starts the buffer with no comma; every later one is preceded by a
          // comma, always giving four fields.
          if (s==null) 
            s = new StringBuffer();
          else
            s.append(",");
          s.append(token);
        }
        return s.toString();
}

/**
 * Extract the first two levels of the major version number, without any
 * trailing non-digits.
 * e.g. "1.2.2.6" becomes "1.2"
 *
 */
public static String
jreBaseVersion(String version){
        String trimmed = version.trim();
        String token=null;
        StringBuffer sb=null;
        int maxlevels=2;
        StringTokenizer st = new StringTokenizer(trimmed,".");

        // Only "." separates here, so "1.3.0_01" gives "1.3"; fewer than two levels gives just the
        // first, e.g. "1" gives "1".
        for (int level=0; st.hasMoreTokens() && level < maxlevels; level++){
                token = st.nextToken();
                // Trim all non-digit chars from this token.
                for (int j=0; j<token.length(); j++){
                        char ch = token.charAt(j);
                        if (!Character.isDigit(ch)){
                                // this char isn't a digit, so lop off subsequent chars
                                token = token.substring(0,j);
                                break;
                        }
                }
                // add this token to accumulated base version
                if (sb==null)
                        sb = new StringBuffer();
                else
                        sb.append(".");
                sb.append(token);
        }
        // Throws NullPointerException when the trimmed input has no tokens (empty or only dots),
        // because sb is never created.
        return sb.toString();
}

/**
 * Extract the first two levels of the major version number, without any
 * trailing non-digits, and concatenate them.
 * e.g. "1.2.2.6" becomes "12"
 *
 */

public static String
jreVersion(String version){
        String trimmed = version.trim();
        String token=null;
        StringBuffer sb=null;
        int maxlevels=2;
        StringTokenizer st = new StringTokenizer(trimmed,".");

        for (int level=0; st.hasMoreTokens() && level < maxlevels; level++){
                token = st.nextToken();
                // Trim all non-digit chars from this token.
                for (int j=0; j<token.length(); j++){
                        char ch = token.charAt(j);
                        if (!Character.isDigit(ch)){
                                // this char isn't a digit, so lop off subsequent chars
                                token = token.substring(0,j);
                                break;
                        }
                }
                // add this token to accumulated version
                if (sb==null)
                        sb = new StringBuffer();
                sb.append(token);
        }
        // Throws NullPointerException for an input with no tokens, since sb is only created inside
        // the loop.
        return sb.toString();
}

/**
 * Return last modified data for given path.
 *
 * This routine fetchs lastModified from the servlet context.
 * However, if the underlying resource is a file, this routine
 * converts the path to a filename and extracts lastModified from
 * the file system directly.
 *
 * @param path Path to resource.
 * @return String representation of long for Date(long).
 *
 */


public static String
getLastModified(String path) throws IOException
{
  long lastModified;
  Logger logger = LogManager.getLogger("jsp");
  // Without a translation context there is no servlet context to ask, so the result reads as
  // unknown modification time.
  if (tc==null){
    return "0";
  }
  try{
    lastModified=0;
    URL url = tc.getServletContext().getResource(path);
    // A missing resource is reported as a RuntimeException, which the MalformedURLException
    // handler below does not catch, so it reaches the caller.
    if (url==null){
      throw new RuntimeException
        (RB.getString(tc,"XTHelper.LastModifiedException",path,"No such resource"));
    }
    URLConnection conn=url.openConnection();
    // For file URLs the file system is read directly through the URL's path part; other
    // connections give their own header value, which is 0 when unknown.
    if (conn instanceof FileURLConnection){
      // use lastModified from file
      File file = new File(url.getFile());
      lastModified = file.lastModified();
    }
    else {
      lastModified= conn.getLastModified();
    }
  }
  catch (MalformedURLException e){
    // log and report "0"
    if (logger.isDebugEnabled()){
      logger.logDebug(RB.getString(tc,"XTHelper.LastModifiedException",path,e.getMessage()));
    }
    lastModified=0;
  }
  // Returned as a decimal string of milliseconds for use with Date(long); "0" means unknown.
  return String.valueOf(lastModified);
}

/**
 * Store script in the translation context for later.
 *
 * @param scriptStr Script to store.
 *
 */
public static String
storeScriptInRequest(String scriptStr)
{
  if (tc!=null){
    tc.setScriptingCode(scriptStr);
  }
  // Always returns the empty string so the call can sit in an expression without adding text.
  return ""; //Must return something for JSPL in expression context.
}


/**
 * Store declarations in the translation context for later.
 *
 * Same as storeScriptInRequest but for declaration stuff.
 *
 * @param scriptStr Declarations to store.
 *
 */
public static String
storeDeclarationsInRequest(String scriptStr)
{
  if (tc!=null){
    tc.setDeclarationCode(scriptStr);
  }
  return ""; //Must return something for JSPL in expression context.
}

/**
 * Get the translation 'version number'
 *
 */
public static String
getTranslationVersion()
{
  // Fixed at 14; changing it changes the value every translation reports.
  return String.valueOf(14);  //Translation version
}

/**
 * Strip trailing ampersand
 *
 */
public static String
stripLastAmp(String s){
  // Removes only one trailing "&"; "a&&" becomes "a&". Throws NullPointerException on null.
  if (!s.endsWith("&"))
    return s;
   return s.substring(0,s.length()-1);
}


}
