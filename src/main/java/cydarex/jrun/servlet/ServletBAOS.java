package cydarex.jrun.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ServletBAOS extends ByteArrayOutputStream {

	private JRunResponse response;
	private boolean isFlushMode;
	private int flushSize;
	private OutputStream out;

	public ServletBAOS(int fSize, JRunResponse res) {
		super(fSize);
		response = res;
		flushSize = fSize;
	}

	// set the flush size
	void setFlushSize(int fSize) {
		// Setting a size also turns flush mode on.
		if (fSize < 0) throw new IllegalArgumentException();
		flushSize = fSize;
		isFlushMode = true;
	}

	// get the flush size
	int getFlushSize() {
		return flushSize;
	}

	// turn flush mode on/off
	void setFlushMode(boolean flushMode) {
		isFlushMode = flushMode;
	}

	// get the byteArray
	public byte[] getByteArray() {
		  return buf;
	}

	// exchange the byteArray
	public byte[] exchangeByteArray(byte[] out) {
		// The old buffer is returned and count is left as is, so it must still hold at least count
		// bytes.
		byte[] in = buf;
		buf = out;
		return in;
	}

	public void write(char[] ch, int offset, int length) {
		// Two bytes more than needed are reserved; the buffer at least doubles when it grows.
		int newcount = count + length + 2;
		if (newcount > buf.length) {
			byte newbuf[] = new byte[Math.max(buf.length << 1, newcount)];
			System.arraycopy(buf, 0, newbuf, 0, count);
			buf = newbuf;
		}

		/* Keep only the low byte of each char */
		for (int k = 0; k < length; k++)
			buf[count++] = (byte) (ch[offset++] & 0x00FF);
	}

	void write(String s, int offset, int length) {
		int newcount = count + length + 2;
		if (newcount > buf.length) {
			byte newbuf[] = new byte[Math.max(buf.length << 1, newcount)];
			System.arraycopy(buf, 0, newbuf, 0, count);
			buf = newbuf;
		}
		// This deprecated String method also keeps only the low byte of each char.
		s.getBytes(offset, length, buf, count);
		count = newcount - 2;
	}

	// return remaining bytes left in the buffer
	int getRemaining() {
		if (count < flushSize) return flushSize - count;
		else return 0;
	}

	// return the out stream. This should be called before writing data to OutputStream.
	OutputStream commit(int length) throws IOException {
		// In flush mode, output that would pass flushSize flushes the buffer first. With flushSize
		// 8192, count 8000 and length 500 the buffer is flushed and writing continues into it; a
		// write of flushSize or more goes straight to the response stream.
		if (isFlushMode && ((count + length) > flushSize)) {
			OutputStream fout = commit();
			return (length < flushSize) ? this : fout;
		} else return this;
	}

	// return the out stream. This should be called before writing data to OutputStream.
	OutputStream commit() throws IOException {
		// The response is committed at most once; its stream is kept in out.
		if (!response.isCommitted()) out = response.commit();
		if (isFlushMode && (out != null)) {
			if (count > 0) {
				writeTo(out);
				reset();
			}
			return out;
		} else return this; // keep writing to the buffer
	}

	// close the out stream.
	public void close() throws IOException {
		// If the response isn't committed yet, the buffered bytes are the whole content
		if (!response.isCommitted() && count != 0) response.setContentLength(count);
		OutputStream fout = commit();
		// This buffer itself is never closed; only the response stream is.
		if (fout != this) fout.close();
		out = null;
	}

}
