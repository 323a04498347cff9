package cydarex.jrun.scripting;

import cydarex.jrun.CompilerError;
import cydarex.jrun.LogManager;
import cydarex.jrun.Logger;
import cydarex.jrun.util.RB;

import gnu.regexp.RE;
import gnu.regexp.REException;
import gnu.regexp.REMatch;
import gnu.regexp.RESyntax;

/**
 * Wrapper around gnu.regexp.RE for convenience. Takes a regexp and pulls error messages out
 * of external compilers' stderr output.
 * <br/><br/>
 * To find error messages from javac, for example:
 * <code>
 * RE re = new RE("^(.*\\.java):([0-9]+):(.*)$", RE.REG_MULTILINE);
 * <br/>
 * // Relevant subexpressions are: line-number == 2;  
 * filename == 1;  error-msg == 3
 * </code>
 */
 
class REErrorMatcher {

    /**
     * The regexp must define at least this many groups: line, file and message.
     */
    private static final int NUM_SUBS = 3;
    
    private RE matcher;
    private Logger logger;
    
    private int lineSub, fileSub, errorSub;
    
    public REErrorMatcher(String regExp, int lineSub, int fileSub, int errorSub) {
        try {
            // Parsed with POSIX basic syntax, so groups in the configured pattern may need
            // escaping in that syntax.
            matcher = new RE(regExp, 0, RESyntax.RE_SYNTAX_POSIX_BASIC);
            if (matcher.getNumSubs() < NUM_SUBS) {
                throw new IllegalArgumentException(RB.getString(this, "REErrorMatcher.WrongNumSubs", String.valueOf(NUM_SUBS), regExp, String.valueOf(matcher.getNumSubs())));
            }
        } catch (REException e) {
            throw new IllegalArgumentException(RB.getString(this, "REErrorMatcher.REException", e.getMessage()));
        }
            
        this.lineSub = lineSub;
        this.fileSub = fileSub;
        this.errorSub = errorSub;
        logger = LogManager.getLogger();
    }
    
    /**
     * Searches for error messages in errorBuf. Should return null on no matches.
     */
    public CompilerError[] findMatches(String errorBuf) {
        if (logger.isDebugEnabled()) { 
            logger.logDebug(RB.getString(this, "REErrorMatcher.Scanning"));
        }
        
        REMatch[] matches = matcher.getAllMatches(errorBuf);
        
        // do we have no matches?
        if (matches == null || matches.length == 0) {
            return null;
        }
        
        // create that CompilerError[] to return
        CompilerError[] ces = new CompilerError[matches.length];
        for (int i = 0; i < ces.length; i++) {
            // get out all the info
            String errMsg, file;
            errMsg = getSubExprString(errorBuf, matches[i], errorSub);
            file = getSubExprString(errorBuf, matches[i], fileSub);
            // A non-numeric line group throws NumberFormatException; an unmatched group gives -1.
            int lineIndex = getSubExprInt(errorBuf, matches[i], lineSub);
            
            ces[i] = new CompilerError(errMsg, lineIndex, file);
        }
        
        return ces;
    }
    
    /**
     * Gets the String representation of the given subexpression, or null if it's not found.
     */
    private String getSubExprString(String buf, REMatch match, int subexpr) {
        int startIndex = match.getSubStartIndex(subexpr);
        int endIndex = match.getSubEndIndex(subexpr);
        
        if (startIndex == -1 || endIndex == -1) return null;

        // log
        if (logger.isDebugEnabled()) {
            logger.logDebug(RB.getString(this, "REErrorMatcher.MatchedSubExpr", getSubIndexName(subexpr), buf.substring(startIndex, endIndex)));
        }
        return buf.substring(startIndex, endIndex);
    }        
    
    /**
     * Calls getSubExprString on the given expression, and converts to an int.
     * @return -1 if the subexpression is not found.
     */
    private int getSubExprInt(String buf, REMatch match, int subexpr) {
        String intStr = getSubExprString(buf, match, subexpr);
        if (intStr == null) return -1;
        return Integer.valueOf(intStr).intValue();
    }        
    
    /**
     * Gets a name for the given subexpression index, for use in logging.
     */
    private String getSubIndexName(int subexpr) {
        String ret = null;
        
        // Later checks win when indexes coincide, so a shared index is named after the file.
        if (subexpr == lineSub) ret = "line number";
        if (subexpr == errorSub) ret = "error message";
        if (subexpr == fileSub) ret = "source file";
        
        return ret;
    }
}
