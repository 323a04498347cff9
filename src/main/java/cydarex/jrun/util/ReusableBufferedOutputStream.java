package cydarex.jrun.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Keeps one buffer across many output streams; print writes chars straight into it as single
 * bytes.
 */
public class ReusableBufferedOutputStream extends BufferedOutputStream {
    private SimpleNumberFormat format;

    public ReusableBufferedOutputStream (OutputStream out) {
        super(out);
    }

    public ReusableBufferedOutputStream (OutputStream out, int size) {
        super(out, size);
    }

    public ReusableBufferedOutputStream (OutputStream out, SimpleNumberFormat format) {
        super (out);
        this.format = format;
    }

    // set internal OutputStream, allow object re-use
    public void setOutputStream (OutputStream out) {
        super.out = out;
        // Any bytes still buffered for the previous stream are discarded, not flushed, so flush
        // before swapping.
        super.count = 0;
    }

    // write String representation of characters directly to
    // the internal buffer without conversion to a byte[] (the 
    // final written String must never contain multi-byte characters)
    public void print (String s) throws IOException {
        int characters = s.length();
        int start = 0;
        int end;
        // Example: a 512 byte buffer holding 500 bytes leaves 12 free.
        int remainingBuffer = buf.length - count;

        // write the maximum amount of bytes possible to the 
        // internal buffer
        while ((characters - start) > remainingBuffer) {
             end = start + remainingBuffer;
             // The deprecated getBytes keeps only the low byte of each char, which is why
             // multi-byte characters are lost.
             s.getBytes (start, end, buf, count);
             start = start + remainingBuffer;
             out.write (buf, 0, buf.length);   // flush the buffer
             remainingBuffer = buf.length;
             count = 0;
        }

        // write the remaining number of characters
        // if any where left over
        if (start < characters) {
            s.getBytes (start, characters, buf, count);
            count += (characters - start);
        }
    }

    // writes the String representation of a long value to the
    // internal buffer, directly through the number format if one
    // is set; returns the number of characters written
    public int print (long value) throws IOException {
        int charactersWritten;
        if (format != null) {
            // Flushes first when fewer than 24 bytes are free, leaving room for any long written
            // by formatTo at count.
            if (buf.length - count < 24) {
                out.write (buf, 0, count);   // flush the buffer
                count = 0;
            }
            charactersWritten = format.formatTo (value, buf, count);
            count += charactersWritten;
        }
        else {
            // Without a format the digits are copied through print(String) and may be split across
            // flushes.
            String s = String.valueOf (value);
            charactersWritten = s.length();
            print (s);
        }
        return charactersWritten;
    }    

}
