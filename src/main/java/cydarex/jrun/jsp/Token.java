package cydarex.jrun.jsp;

/**
 * One token handed from JSPParserTokenManager to JSPParser: its kind (see
 * JSPParserConstants), the matched text and where that text lies in the page.
 */
public class Token {

    /** The kind of this token, one of the ids in JSPParserConstants. */
    public int kind;

    /** Line and column of the first character and line of the last (1-based). */
    public int beginLine, beginColumn, endLine;

    /** The text matched, exactly as it appears in the page. */
    public String image;

    /** The next token, once the parser has read it. */
    public Token next;
}
