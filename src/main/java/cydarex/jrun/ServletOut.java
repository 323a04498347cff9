/*
 * Writes through a ReusableBufferedOutputStream and reports the count written to the connection's
 * metrics under its bytesOut id after each write or print. setOutputStream swaps the target but
 * keeps the buffer, and close is handed to the connection instead of closing the buffer.
 * conn.metrics must be set before any write; ServletConnection.setOutputStream installs a no-op
 * manager before creating this class.
 */
package cydarex.jrun;

import cydarex.jrun.util.ReusableBufferedOutputStream;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

class ServletOut extends ServletOutputStream {
    
    private static byte[] EOL = {'\r', '\n'};

    private ReusableBufferedOutputStream out;
    private ServletConnection conn;

    ServletOut(OutputStream os, ServletConnection conn) {
        // The connection's numberFormat is read here, so it must exist before construction, as
        // ServletConnection.setOutputStream ensures.
        this.out = new ReusableBufferedOutputStream(os, conn.numberFormat);
        this.conn = conn;
    }

    public void setOutputStream(OutputStream os) {
        out.setOutputStream(os);
    }

    public void close() throws IOException {
        conn.close();
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void write(byte[] data, int offset, int length) throws IOException {
        out.write(data, offset, length);
        conn.metrics.updateMetric(conn.bytesOut, length);
    }

    public void write(int data) throws IOException {
        out.write(data);
        conn.metrics.updateMetric(conn.bytesOut, 1);
    }

    public void println() throws IOException {
        // The line end is CR LF, so two bytes are counted.
        out.write(EOL);
        conn.metrics.updateMetric(conn.bytesOut, EOL.length);
    }

    public void print(String data) throws IOException {
        out.print(data);
        conn.metrics.updateMetric(conn.bytesOut, data.length());
    }

    public void print(byte data) throws IOException {
        // Numeric prints record the count the buffer returns rather than a fixed width, since the
        // printed length depends on the value.
        int count = out.print(data);
        conn.metrics.updateMetric(conn.bytesOut, count);
    }

    public void print(short d) throws IOException {
        int count = out.print(d);
        conn.metrics.updateMetric(conn.bytesOut, count);
    }

    public void print(int data) throws IOException {
        int count = out.print(data);
        conn.metrics.updateMetric(conn.bytesOut, count);
    }

    public void print(long data) throws IOException {
        int count = out.print(data);
        conn.metrics.updateMetric(conn.bytesOut, count);
    }

}
