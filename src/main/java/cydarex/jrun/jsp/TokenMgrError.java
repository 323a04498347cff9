package cydarex.jrun.jsp;

/**
 * Thrown by JSPParserTokenManager when the page text cannot be split into
 * tokens, e.g. an unquoted attribute value or an unterminated one.
 * JSPParser turns it into a ParseException.
 */
public class TokenMgrError extends Error {

    /**
     * A lexical error at the given position: curChar came after errorAfter,
     * or the input ended there (EOFSeen).
     */
    public TokenMgrError(boolean EOFSeen, int errorLine, int errorColumn,
                         String errorAfter, char curChar) {
        super("Lexical error at line " + errorLine + ", column " + errorColumn
            + ".  Encountered: "
            + (EOFSeen ? "<EOF> " : ("\"" + addEscapes(String.valueOf(curChar)) + "\"") + " (" + (int) curChar + "), ")
            + "after : \"" + addEscapes(errorAfter) + "\"");
    }

    /** Replaces control characters by Java escapes so they show in a message. */
    static String addEscapes(String str) {
        StringBuffer retval = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            switch (ch) {
            // NUL characters are dropped, not escaped.
            case 0:
                continue;
            case '\b':
                retval.append("\\b");
                continue;
            case '\t':
                retval.append("\\t");
                continue;
            case '\n':
                retval.append("\\n");
                continue;
            case '\f':
                retval.append("\\f");
                continue;
            case '\r':
                retval.append("\\r");
                continue;
            case '\"':
                retval.append("\\\"");
                continue;
            case '\'':
                // Both quote kinds are escaped so the text can sit inside either.
                retval.append("\\\'");
                continue;
            case '\\':
                retval.append("\\\\");
                continue;
            default:
                if (ch < 0x20 || ch > 0x7e) {
                    String s = "0000" + Integer.toString(ch, 16);
                    retval.append("\\u" + s.substring(s.length() - 4));
                } else {
                    retval.append(ch);
                }
            }
        }
        return retval.toString();
    }
}
