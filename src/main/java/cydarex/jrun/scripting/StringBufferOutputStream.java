/*
 * Collects stream output as text: every write appends to the StringBuffer passed to the
 * constructor, turning bytes into characters so byte-based writers can fill a string.
 */
package cydarex.jrun.scripting;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream that appends everything written to it to a StringBuffer.
 * <P>
 */
public class StringBufferOutputStream extends OutputStream {

    private StringBuffer outputBuffer = null;
    
    public StringBufferOutputStream(StringBuffer sb) {
        outputBuffer = sb;
    }

    public void write(int b) throws IOException {
        // Masking keeps the byte's value in 0..255, so a byte of -1 becomes character 255 rather
        // than 65535.
        outputBuffer.append((char)(b & 0xFF));
    }

    public void write(byte b[]) throws IOException {
        outputBuffer.append(new String(b));
    }

    public void write(byte b[], int off, int len) throws IOException {
        outputBuffer.append(new String(b, off, len));
    }
}
