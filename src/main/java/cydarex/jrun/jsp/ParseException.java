package cydarex.jrun.jsp;

/**
 * Thrown when a page or a tag library descriptor does not fit the grammar.
 * The parser builds it from the offending token and the token kinds it
 * would have accepted; other callers pass a ready message.
 */
public class ParseException extends Exception {

    /**
     * The last token consumed before the error (its next is the bad one),
     * or null when the exception was built from a message.
     */
    private Token currentToken;

    /** Sequences of token kinds the parser would have accepted. */
    private int[][] expectedTokenSequences;

    /** Printable images of the token kinds. */
    private String[] tokenImage;

    private static final String eol = System.getProperty("line.separator", "\n");

    public ParseException(Token currentTokenVal, int[][] expectedTokenSequencesVal,
                          String[] tokenImageVal) {
        // An empty message, because getMessage builds the text from the tokens instead.
        super("");
        currentToken = currentTokenVal;
        expectedTokenSequences = expectedTokenSequencesVal;
        tokenImage = tokenImageVal;
    }

    public ParseException() {
        super();
    }

    public ParseException(String message) {
        super(message);
    }

    /**
     * For a parser error: what was found, where, and what was expected,
     * e.g. Encountered "<EOF>" at line 3, column 7. Was expecting: "%>" ...
     */
    public String getMessage() {
        if (currentToken == null) {
            return super.getMessage();
        }
        StringBuffer expected = new StringBuffer();
        // The longest expected sequence sets how many tokens, from the bad one on, are shown.
        int maxSize = 0;
        for (int i = 0; i < expectedTokenSequences.length; i++) {
            if (maxSize < expectedTokenSequences[i].length) {
                maxSize = expectedTokenSequences[i].length;
            }
            for (int j = 0; j < expectedTokenSequences[i].length; j++) {
                expected.append(tokenImage[expectedTokenSequences[i][j]]).append(' ');
            }
            // Each alternative goes on its own line, ending in "...".
            expected.append("...").append(eol).append("    ");
        }
        StringBuffer retval = new StringBuffer("Encountered \"");
        // The bad token is the one after currentToken, so the parser must have linked next.
        Token tok = currentToken.next;
        for (int i = 0; i < maxSize; i++) {
            if (i != 0) {
                retval.append(' ');
            }
            // Kind 0 is shown by its tokenImage entry and ends the walk.
            if (tok.kind == 0) {
                retval.append(tokenImage[0]);
                break;
            }
            retval.append(TokenMgrError.addEscapes(tok.image));
            tok = tok.next;
        }
        retval.append("\" at line ").append(currentToken.next.beginLine);
        retval.append(", column ").append(currentToken.next.beginColumn).append('.').append(eol);
        // The wording follows the number of alternatives.
        if (expectedTokenSequences.length == 1) {
            retval.append("Was expecting:").append(eol).append("    ");
        } else {
            retval.append("Was expecting one of:").append(eol).append("    ");
        }
        retval.append(expected.toString());
        return retval.toString();
    }
}
