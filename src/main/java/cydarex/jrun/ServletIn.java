package cydarex.jrun;

import cydarex.jrun.util.ReusableBufferedInputStream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

/**
 * Buffered servlet input that adds every byte taken from the connection to its incoming byte
 * metric. Supports mark/reset so a parsed POST body can be read again.
 */
class ServletIn extends ServletInputStream {

    private ReusableBufferedInputStream in;
    private Counter source;
    private ServletConnection conn;

    ServletIn(InputStream is, ServletConnection conn) {
        this.conn = conn;
        // The counter sits under the buffer, so each byte from the connection is counted once,
        // even when reset() serves it again from the buffer.
        this.source = new Counter(is);
        this.in = new ReusableBufferedInputStream(source);
    }

    /**
     * Retargets the stream for the next request; bytes still buffered are dropped.
     */
    void setInputStream(InputStream is) {
        source.setInputStream(is);
        // Bytes buffered from the previous stream are dropped so they are never handed out as part
        // of the new request.
        in.resetBuffer();
    }

    /**
     * Closing the stream skips what is left of the request body; the socket stays open.
     */
    public void close() throws IOException {
        conn.closeInputStream();
    }

    public int read() throws IOException {
        return in.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    public long skip(long n) throws IOException {
        return in.skip(n);
    }

    public int available() throws IOException {
        return in.available();
    }

    public boolean markSupported() {
        return true;
    }

    public void mark(int readlimit) {
        in.mark(readlimit);
    }

    public void reset() throws IOException {
        in.reset();
    }

    /**
     * Counts the bytes read from the connection, once each, whatever the buffer re-reads.
     */
    private class Counter extends FilterInputStream {
        Counter(InputStream is) {
            super(is);
        }

        void setInputStream(InputStream is) {
            // Replaces the protected field of FilterInputStream, so the counter follows the new
            // stream without being rebuilt.
            this.in = is;
        }

        public int read() throws IOException {
            int c = in.read();
            if (c >= 0) {
                conn.metrics.updateMetric(conn.bytesIn, 1);
            }
            return c;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            int n = in.read(b, off, len);
            // End of stream (-1) and empty reads (0) add nothing to the metric.
            if (n > 0) {
                conn.metrics.updateMetric(conn.bytesIn, n);
            }
            return n;
        }

        public long skip(long n) throws IOException {
            long skipped = in.skip(n);
            if (skipped > 0) {
                conn.metrics.updateMetric(conn.bytesIn, (int) skipped);
            }
            return skipped;
        }
    }
}
