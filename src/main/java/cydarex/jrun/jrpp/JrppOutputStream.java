/*
 * Sends response body bytes to the web server as framed PROXY_PUT_CLIENT chunks, each an int
 * command, an int length and the raw bytes, all written to the endpoint's buffered output.
 */
package cydarex.jrun.jrpp;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

class JrppOutputStream extends ServletOutputStream implements JRunProxyProtocol {

	private ProxyEndpoint out;

	JrppOutputStream(ProxyEndpoint out) {
		this.out = out;
	}

	public void write(int b) throws IOException {
		out.writeInt(PROXY_PUT_CLIENT);
		out.writeInt(1);
		out.connOut.write(b);
	}

	/**
	 * Zero-length writes send nothing, so no empty frame is produced; flush is the only place an
	 * explicit zero-length frame is sent.
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		if (len > 0) {
			out.writeInt(PROXY_PUT_CLIENT);
			out.writeInt(len);
			out.connOut.write(b, off, len);
		}
	}

	/**
	 * The zero-length PUT_CLIENT frame goes out ahead of the socket flush, so it reaches the web
	 * server together with any buffered data.
	 */
	public void flush() throws IOException {
		out.writeInt(PROXY_PUT_CLIENT);
		out.writeInt(0);
		out.connOut.flush();
	}

	/**
	 * Closing ends the whole request on the endpoint (attributes, then PROXY_FINISH), not just the
	 * byte stream.
	 */
	public void close() throws IOException {
		out.close();
	}
}
