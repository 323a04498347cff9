/*
 * Reads a request body from the web server on demand over the endpoint's connection, one round
 * trip per read call. It sends a PROXY_GET_DATA request for up to len bytes, then takes
 * PROXY_PUT_DATA or PROXY_PUT_MORE_DATA replies straight off the endpoint's buffered input.
 * setContentLength must be called once per request before any read, because contentLength and
 * remaining bound how much is requested.
 */
package cydarex.jrun.jrpp;

import cydarex.jrun.util.RB;

import java.io.IOException;
import java.io.InputStream;

/**
	@exclude
*/
class JrppInputStream extends InputStream implements JRunProxyProtocol {
	ProxyEndpoint ep;

	/**
	 * When positive, contentLength caps the bytes requested, and remaining counts down to -1 at
	 * the end. When it is zero or negative, no cap is applied and the web server's zero-count
	 * reply is the only end marker.
	 */
	int contentLength;
	int remaining;

	byte[] oneByte;

	JrppInputStream(ProxyEndpoint ep) {
		this.ep = ep;
		this.oneByte = new byte[1];
	}

	/**
	 * Masking with 0xff returns 0–255, so a data byte of 0xFF is never confused with the -1
	 * end-of-stream value.
	 */
	public int read() throws IOException {
		if (read(oneByte, 0, 1) == -1)
			return -1;
		return oneByte[0] & 0xff;
	}

	public void readRemaining() throws IOException {
		int done = 0;
		long todo = remaining;
		int tries = 10;
		if (remaining > 0) {
			// request data may not have been read yet
			// try a few times to skip the remaining data
			while (todo > 0 && tries > 0) {
				done = (int)(done + skip(todo));
				todo -= done;
				tries--;
			}
		}
		remaining = 0;
	}

	/**
	 * Example with contentLength 100 and 30 bytes already read: a call with len 200 is cut to 70.
	 * That sends GET_DATA 70, and a reply of PUT_DATA 70 returns 70 and leaves remaining at 0.
	 */
	public int read(byte buf[], int start, int len) throws IOException {
		if (contentLength > 0) {
			if (remaining <= 0)
				return -1;
			if (len > remaining)
				len = remaining;
		}

		int ret = 0;
		int cmd;
		int count;

		// The request is flushed before the reply is read; the web server would otherwise never
		// see it and readInt would block.
		ep.writeInt(PROXY_GET_DATA);
		ep.writeInt(len);
		ep.connOut.flush();

		do {
			cmd = ep.readInt();

			// Any other command here means the two sides are out of step on the stream, so reading
			// stops with an IOException.
			if (cmd != PROXY_PUT_DATA
				&&
				cmd != PROXY_PUT_MORE_DATA)
				throw new IOException(
					RB.getString(
						this,
						"JrppRequest.UnexpectedCommand", "" + cmd));

			count = ep.readInt();

			// A count larger than what is still wanted would overrun buf past start+len, so it is
			// rejected before any bytes are copied.
			if (count > len) {
				throw new IOException(
					RB.getString(
						this,
						"JrppRequest.TooMuchData", "" + count, "" + len));
			} else if (count > 0) {
				// got some, return to caller
				ep.readFully(buf, start, count);
				start += count;
				len -= count;

				ret += count;
				remaining -= count;
			} else {
				// count == 0, evidently at EOF
				break;
			}
		} while (cmd == PROXY_PUT_MORE_DATA && len > 0);

		// Returning -1 when nothing arrived also covers a first reply with count 0.
		if (ret > 0)
			return ret;

		return -1;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
		this.remaining = contentLength;
	}
}
