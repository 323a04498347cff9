package cydarex.jrun.jsp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * The character stream under JSPParserTokenManager. It reads ahead from a
 * Reader, keeps the characters of the current token (so the token manager
 * can back up and take the token's image) and records the line and column
 * of every character. Characters are passed on unchanged: the reader has
 * already decoded the page with its real charset.
 */
public class ASCII_CharStream {

    /** Index of the character last handed out. */
    private int bufpos = -1;

    /**
     * Capacity of the buffers; starts at 4096 and doubles when one token fills it.
     */
    private int bufsize;
    /**
     * Index of the current token's first character; -1 while BeginToken reads, so a refill keeps
     * nothing before bufpos.
     */
    private int tokenBegin;
    /**
     * One past the last valid character in the buffer.
     */
    private int maxNextCharInd;
    /**
     * Characters backed up and not yet handed out again.
     */
    private int inBuf;

    /**
     * bufline and bufcolumn run in step with buffer: the line and column of each buffered
     * character.
     */
    private int[] bufline;
    private int[] bufcolumn;
    private char[] buffer;

    /** Line and column of the last character read from the reader. */
    int line = 1;
    int column;

    private boolean prevCharIsCR;
    private boolean prevCharIsLF;

    private Reader inputStream;

    public ASCII_CharStream(Reader dstream, int startline, int startcolumn) {
        ReInit(dstream, startline, startcolumn);
    }

    public ASCII_CharStream(InputStream dstream, int startline, int startcolumn) {
        // Each byte becomes one character through ISO-8859-1.
        this(latin1Reader(dstream), startline, startcolumn);
    }

    public void ReInit(Reader dstream, int startline, int startcolumn) {
        inputStream = dstream;
        line = startline;
        // One less because every character first increments the column; a start column of 1 gives
        // the first character column 1.
        column = startcolumn - 1;
        prevCharIsCR = prevCharIsLF = false;
        // The buffers are kept, at their grown size, across ReInit.
        if (buffer == null) {
            bufsize = 4096;
            buffer = new char[bufsize];
            bufline = new int[bufsize];
            bufcolumn = new int[bufsize];
        }
        tokenBegin = inBuf = maxNextCharInd = 0;
        bufpos = -1;
    }

    public void ReInit(InputStream dstream, int startline, int startcolumn) {
        ReInit(latin1Reader(dstream), startline, startcolumn);
    }

    /** Byte streams are taken one byte per character. */
    private static Reader latin1Reader(InputStream dstream) {
        return new InputStreamReader(dstream, StandardCharsets.ISO_8859_1);
    }

    /**
     * Reads more characters into the buffer. The characters before the
     * current token are dropped first; if the token fills the whole buffer,
     * the buffer grows. Throws IOException at end of input.
     */
    private void FillBuff() throws IOException {
        if (maxNextCharInd == bufsize) {
            // E.g. with bufsize 4096 and tokenBegin 4000, the last 96 characters move to the front
            // and bufpos and tokenBegin drop by 4000.
            int keep = tokenBegin == -1 ? bufpos : tokenBegin;
            // keep is 0 only when the token starts at 0 and fills the buffer; then the buffers
            // double instead.
            if (keep > 0) {
                int len = maxNextCharInd - keep;
                System.arraycopy(buffer, keep, buffer, 0, len);
                System.arraycopy(bufline, keep, bufline, 0, len);
                System.arraycopy(bufcolumn, keep, bufcolumn, 0, len);
                maxNextCharInd = len;
                bufpos -= keep;
                if (tokenBegin != -1) {
                    tokenBegin -= keep;
                }
            } else {
                char[] newbuffer = new char[bufsize * 2];
                int[] newbufline = new int[bufsize * 2];
                int[] newbufcolumn = new int[bufsize * 2];
                System.arraycopy(buffer, 0, newbuffer, 0, bufsize);
                System.arraycopy(bufline, 0, newbufline, 0, bufsize);
                System.arraycopy(bufcolumn, 0, newbufcolumn, 0, bufsize);
                buffer = newbuffer;
                bufline = newbufline;
                bufcolumn = newbufcolumn;
                bufsize *= 2;
            }
        }
        int i = inputStream.read(buffer, maxNextCharInd, bufsize - maxNextCharInd);
        // End of input is signalled by IOException, not by a return value.
        if (i == -1) {
            throw new IOException();
        }
        maxNextCharInd += i;
    }

    /** Starts a new token with the next character and returns it. */
    public char BeginToken() throws IOException {
        // -1 during the read, so a refill does not keep the previous token.
        tokenBegin = -1;
        char c = readChar();
        tokenBegin = bufpos;
        return c;
    }

    /**
     * Line and column bookkeeping: CR, LF and CR LF each end a line, and a
     * tab moves to the next multiple of 8.
     */
    private void UpdateLineColumn(char c) {
        column++;
        // A line break counts on the next character, so CR or LF stays at the end of its own line;
        // "line += (column = 1)" sets column 1 and adds one line.
        if (prevCharIsLF) {
            prevCharIsLF = false;
            line += (column = 1);
        } else if (prevCharIsCR) {
            prevCharIsCR = false;
            // After CR, an LF stays on the CR's line; the character after the LF starts the new
            // line.
            if (c == '\n') {
                prevCharIsLF = true;
            } else {
                line += (column = 1);
            }
        }
        switch (c) {
        case '\r':
            prevCharIsCR = true;
            break;
        case '\n':
            prevCharIsLF = true;
            break;
        case '\t':
            // E.g. after a character at column 2, a tab is recorded at column 8 and the next
            // character at 9.
            column--;
            column += (8 - (column & 07));
            break;
        default:
            break;
        }
        bufline[bufpos] = line;
        bufcolumn[bufpos] = column;
    }

    /** Returns the next character; throws IOException at end of input. */
    public char readChar() throws IOException {
        // Backed-up characters are handed out again without touching line or column; theirs are
        // already recorded.
        if (inBuf > 0) {
            --inBuf;
            return buffer[++bufpos];
        }
        if (++bufpos >= maxNextCharInd) {
            try {
                FillBuff();
            }
            catch (IOException e) {
                // Undone so that after end of input the position stays on the last character.
                --bufpos;
                throw e;
            }
        }
        char c = buffer[bufpos];
        UpdateLineColumn(c);
        return c;
    }

    /** Steps back amount characters; they are read again by readChar. */
    public void backup(int amount) {
        // amount must not go back past the characters still in the buffer.
        inBuf += amount;
        bufpos -= amount;
    }

    public int getBeginLine() {
        return bufline[tokenBegin];
    }

    public int getBeginColumn() {
        return bufcolumn[tokenBegin];
    }

    public int getEndLine() {
        return bufline[bufpos];
    }

    public int getEndColumn() {
        return bufcolumn[bufpos];
    }

    /** The text from the start of the token up to the last character read. */
    public String GetImage() {
        // E.g. tokenBegin 10 and bufpos 14 give a 5-character image.
        return new String(buffer, tokenBegin, bufpos - tokenBegin + 1);
    }
}
