/*
 * A byte-array input stream whose buffer can be swapped for reuse.
 */
package cydarex.jrun.servlet;

import java.io.ByteArrayInputStream;

//modification of java.io.ByteArrayInputStream for reusable buffer

final class ReusableByteArrayInputStream extends ByteArrayInputStream {

	public ReusableByteArrayInputStream(byte[] inBuf, int length) {
		super(inBuf, 0, length);
	}

	public byte[] getByteArray() {
		return buf;
	}

	/**
	 * Resets pos and mark to 0 so reading restarts, and length must not exceed inBuf.length.
	 */
	public void setByteArray(byte[] inBuf, int length) {
		this.count = length;
		this.pos = this.mark = 0;
		this.buf = inBuf;
	}
}
