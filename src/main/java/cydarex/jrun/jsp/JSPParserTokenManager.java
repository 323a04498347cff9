package cydarex.jrun.jsp;

import java.io.IOException;

/**
 * Splits a JSP page into the tokens JSPParser expects. The lexer is written
 * by hand and hands out exactly one token per call, never reading ahead:
 * whether <p:name starts a custom action depends on the taglib directives
 * the parser has registered in the TranslationContext so far.
 *
 * States (see JSPParserConstants):
 *   DEFAULT       template text (PASS), <%-- <%@ <%! <%= <% and <jsp:x / <p:x
 *   IN_COMMENT    comment text (IGNORED) up to --%>
 *   IN_DIRECTIVE  the directive name (DIRECTIVE_TYPE)
 *   IN_JSP_TAG    the code (BODY) up to %>, then END_TAG
 *   ATTLIST       attribute names, =, and the end: > /> or %>
 *   ATTRVAL       a quoted attribute value (CDATA)
 *   ATTCOMM       an SGML style -- comment -- inside an attribute list
 * IN_TAG, the state after a lone "<", is never kept between calls here.
 *
 * Every token's image is the page text it covers. Whitespace in attribute
 * lists goes into the image of TAG, A_EQ or CDATA next to it where the
 * parser trims it, so a tag-dependent body keeps its text.
 */
public class JSPParserTokenManager implements JSPParserConstants {

    /**
     * The page being translated; set by JSPParser.generateXML for the
     * length of a parse. Each token manager keeps the one current when it
     * was made.
     */
    public static TranslationContext tc;

    private ASCII_CharStream input_stream;
    private int curLexState = DEFAULT;

    private TranslationContext context;

    /** In IN_JSP_TAG: the BODY has been returned and END_TAG comes next. */
    private boolean bodyDone;

    public JSPParserTokenManager(ASCII_CharStream stream) {
        ReInit(stream);
    }

    public void ReInit(ASCII_CharStream stream) {
        input_stream = stream;
        curLexState = DEFAULT;
        bodyDone = false;
        // The context is taken from the static tc only here, so a later change to tc affects this
        // manager only after ReInit.
        context = tc;
    }

    /** Returns the next token; at end of input EOF, again on every call. */
    public Token getNextToken() {
        int c;
        for (;;) {
            switch (curLexState) {

            case IN_COMMENT:
                c = start();
                if (c == -1) {
                    return eof();
                }
                if (c == '-' && lookingAt("-%>")) {
                    curLexState = DEFAULT;
                    return token(COMMENT_END);
                }
                for (;;) {
                    c = next();
                    if (c == -1) {
                        break;
                    }
                    if (c == '-' && lookingAt("-%>")) {
                        // Gives back the whole "--%>" (the '-' from next() plus three from
                        // lookingAt) so the next call returns it as COMMENT_END.
                        input_stream.backup(4);
                        break;
                    }
                }
                return token(IGNORED);

            case IN_DIRECTIVE:
                c = start();
                // Each space restarts the token, so DIRECTIVE_TYPE holds the name only.
                while (isSpace(c)) {
                    c = start();
                }
                if (c == -1) {
                    return eof();
                }
                if (!Character.isLetter((char) c)) {
                    throw error(c);
                }
                do {
                    c = next();
                } while (c != -1 && Character.isLetter((char) c));
                // The character after the name is not part of it; at end of input unread gives
                // back nothing.
                unread(c);
                curLexState = ATTLIST;
                return token(DIRECTIVE_TYPE);

            case IN_JSP_TAG:
                c = start();
                if (c == -1) {
                    return eof();
                }
                // Second call for this element: only "%>" may follow the code.
                if (bodyDone) {
                    if (c == '%' && lookingAt(">")) {
                        bodyDone = false;
                        curLexState = DEFAULT;
                        return token(END_TAG);
                    }
                    throw error(c);
                }
                bodyDone = true;
                if (c == '%' && lookingAt(">")) {
                    // empty code, as in <%%>
                    Token t = token(BODY);
                    // The token covers "%>" here, so its image is cleared, and backup(2) leaves
                    // "%>" for END_TAG.
                    t.image = "";
                    t.endLine = t.beginLine;
                    input_stream.backup(2);
                    return t;
                }
                for (;;) {
                    c = next();
                    if (c == -1) {
                        break;
                    }
                    if (c == '%' && lookingAt(">")) {
                        // BODY stops before "%>". At end of input BODY holds the rest of the page,
                        // and the next call returns EOF.
                        input_stream.backup(2);
                        break;
                    }
                }
                return token(BODY);

            case ATTLIST:
                c = start();
                boolean space = false;
                while (isSpace(c)) {
                    space = true;
                    c = next();
                }
                // Spaces between a name and '=' start this token, and skipSpace adds those after
                // '=', so A_EQ carries both.
                if (c == '=') {
                    skipSpace();
                    curLexState = ATTRVAL;
                    return token(A_EQ);
                }
                // Spaces not followed by '=' are dropped: the token restarts at c.
                if (space) {
                    unread(c);
                    c = start();
                }
                if (c == -1) {
                    return eof();
                }
                // An SGML comment yields no token; ATTCOMM consumes it and lexing goes on in
                // ATTLIST.
                if (c == '-' && lookingAt("-")) {
                    curLexState = ATTCOMM;
                    continue;
                }
                // "%>" closes a directive and "/>" an empty action. A lone '/' fails the letter
                // test below and raises an error.
                if ((c == '%' || c == '/') && lookingAt(">")) {
                    curLexState = DEFAULT;
                    return token(c == '%' ? JSP_TAGC : TAGC);
                }
                if (c == '>') {
                    curLexState = DEFAULT;
                    return token(TAGC);
                }
                // A name starts with a letter, '_' or ':'.
                if (!Character.isLetter((char) c) && c != '_' && c != ':') {
                    throw error(c);
                }
                do {
                    c = next();
                } while (c != -1 && (isNameChar(c) || c == ':'));
                unread(c);
                return token(A_NAME);

            case ATTRVAL:
                c = start();
                while (isSpace(c)) {
                    c = start();
                }
                if (c == -1) {
                    return eof();
                }
                if (c != '"' && c != '\'') {
                    throw error(c);
                }
                int quote = c;
                // For "<%= ... %>", the text up to "%>" is skipped first, so quotes inside the
                // expression do not end the value, as in "<%= m.get("k") %>".
                if (lookingAt("<%=")) {
                    // a request-time value may hold the quote character unescaped
                    do {
                        c = next();
                    } while (c != -1 && !(c == '%' && lookingAt(">")));
                    if (c == -1) {
                        throw error(c);
                    }
                }
                for (;;) {
                    c = next();
                    if (c == quote) {
                        break;
                    }
                    // A backslash takes the next character, so \" does not end the value. A
                    // backslash at end of input is an error.
                    if (c == '\\') {
                        c = next();
                    }
                    if (c == -1) {
                        throw error(c);
                    }
                }
                // Trailing spaces go into the CDATA image.
                skipSpace();
                curLexState = ATTLIST;
                return token(CDATA);

            case ATTCOMM:
                // Reading starts after the opening "--" and consumes the closing "--".
                do {
                    c = next();
                } while (c != -1 && !(c == '-' && lookingAt("-")));
                if (c == -1) {
                    return eof();
                }
                curLexState = ATTLIST;
                continue;

            default:
                c = start();
                if (c == -1) {
                    return eof();
                }
                if (c == '<') {
                    // When tagOpen returns null it has given back everything after '<', so the
                    // loop below reads on from there.
                    Token t = tagOpen();
                    if (t != null) {
                        return t;
                    }
                }
                // template text: this character and all up to the next <
                do {
                    c = next();
                } while (c != -1 && c != '<');
                // PASS stops before the next '<' so the next call can test it as an opener.
                unread(c);
                return token(PASS);
            }
        }
    }

    /**
     * After a "<" in DEFAULT: the opener of a comment, directive, scripting
     * element or action, or null when the "<" is template text.
     */
    private Token tagOpen() {
        int c = next();
        if (c == '%') {
            // "<%--" is tested before the other openers; otherwise it would read as a scriptlet.
            if (lookingAt("--")) {
                curLexState = IN_COMMENT;
                return token(COMMENT_START);
            }
            int kind = SCRIPTLET;
            if (lookingAt("@")) {
                kind = DIRECTIVE;
            } else if (lookingAt("!")) {
                kind = DECLARATION;
            } else if (lookingAt("=")) {
                kind = EXPRESSION;
            }
            // Spaces after the opener join its image, so the code or directive name starts at its
            // first real character.
            skipSpace();
            curLexState = kind == DIRECTIVE ? IN_DIRECTIVE : IN_JSP_TAG;
            bodyDone = false;
            return token(kind);
        }

        // <prefix:name or </prefix:name, for jsp and the registered prefixes
        int read = 1;
        if (c == '/') {
            c = next();
            read++;
        }
        StringBuffer prefix = new StringBuffer();
        while (c != -1 && isNameChar(c)) {
            prefix.append((char) c);
            c = next();
            read++;
        }
        // "<p:name" is an action only for "jsp" or a prefix registered so far; otherwise it is
        // template text.
        if (c == ':' && prefix.length() > 0 && knownPrefix(prefix.toString())) {
            int nameStart = read;
            c = next();
            read++;
            while (c != -1 && isNameChar(c)) {
                c = next();
                read++;
            }
            // At least one name character must follow ':'. For "<jsp:x" read is 6 and nameStart 4;
            // for "<jsp: " it is 5 against 4, so no tag.
            if (read - nameStart > 1) {
                // The character after the name is given back, and skipSpace folds the following
                // spaces into the TAG image.
                unread(c);
                skipSpace();
                curLexState = ATTLIST;
                return token(TAG);
            }
        }
        // At end of input the last next() consumed nothing, so one less is given back. For "<ab"
        // then EOF, read is 3 and backup(2).
        input_stream.backup(c == -1 ? read - 1 : read);
        return null;
    }

    private boolean knownPrefix(String prefix) {
        // "jsp" is always known; other prefixes only with a context that has that taglib.
        return prefix.equals("jsp") || (context != null && context.getTaglib(prefix) != null);
    }

    /** Starts a token; -1 at end of input. */
    private int start() {
        try {
            return input_stream.BeginToken();
        }
        catch (IOException e) {
            // A stream failure is treated as end of input.
            return -1;
        }
    }

    /** The next character of the current token; -1 at end of input. */
    private int next() {
        try {
            return input_stream.readChar();
        }
        catch (IOException e) {
            return -1;
        }
    }

    /** Gives back a character read by next(). */
    private void unread(int c) {
        if (c != -1) {
            input_stream.backup(1);
        }
    }

    /** Consumes s if the input continues with it; otherwise reads nothing. */
    private boolean lookingAt(String s) {
        for (int i = 0; i < s.length(); i++) {
            int c = next();
            if (c != s.charAt(i)) {
                // Gives back the i matched characters plus the mismatched one, except at end of
                // input, where nothing was consumed for it.
                input_stream.backup(c == -1 ? i : i + 1);
                return false;
            }
        }
        return true;
    }

    private void skipSpace() {
        int c;
        do {
            c = next();
        } while (isSpace(c));
        unread(c);
    }

    private static boolean isSpace(int c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
    }

    private static boolean isNameChar(int c) {
        return Character.isLetterOrDigit((char) c) || c == '_' || c == '-' || c == '.';
    }

    /** The token from the start of the current one to the last character read. */
    private Token token(int kind) {
        Token t = new Token();
        t.kind = kind;
        t.image = input_stream.GetImage();
        t.beginLine = input_stream.getBeginLine();
        t.beginColumn = input_stream.getBeginColumn();
        t.endLine = input_stream.getEndLine();
        return t;
    }

    private Token eof() {
        Token t = new Token();
        t.kind = EOF;
        t.image = "";
        t.beginLine = t.endLine = input_stream.line;
        t.beginColumn = input_stream.column;
        return t;
    }

    /** A lexical error at character c (-1: end of input) of the current token. */
    private TokenMgrError error(int c) {
        String after = input_stream.GetImage();
        if (c == -1) {
            return new TokenMgrError(true, input_stream.line, input_stream.column, after, ' ');
        }
        // The bad character was read last, so it is cut from the "after" text.
        return new TokenMgrError(false, input_stream.getEndLine(), input_stream.getEndColumn(),
                                 after.substring(0, after.length() - 1), (char) c);
    }
}
