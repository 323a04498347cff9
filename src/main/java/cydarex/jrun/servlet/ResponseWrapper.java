/*
 * Adapts an HttpServletResponse to the ServletConnection type by passing every method in it
 * straight to the wrapped response, so code that works with a ServletConnection can drive a plain
 * servlet response.
 */
package cydarex.jrun.servlet;

import cydarex.jrun.ServletConnection;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class ResponseWrapper extends ServletConnection {
	/**
	 * The wrapped response, set once in the constructor and the target of every delegated call.
	 */
	private HttpServletResponse res;

	/**
	 * There is no null check, so a null response fails with a NullPointerException on the first
	 * delegated call.
	 */
	protected ResponseWrapper(HttpServletResponse res) {
		this.res = res;
	}

	/**
	 * Returns the underlying response itself, so changes made through it act on the same response
	 * this wrapper drives.
	 */
	public HttpServletResponse getResponse() {
		return res;
	}

	public String getCharacterEncoding() {
		return res.getCharacterEncoding();
	}

	public ServletOutputStream getOutputStream() throws IOException {
		return res.getOutputStream();
	}

	public PrintWriter getWriter() throws IOException {
		return res.getWriter();
	}

	public void setContentLength(int len) {
		res.setContentLength(len);
	}

	public void setContentType(String mimeType) {
		res.setContentType(mimeType);
	}

	public boolean isCommitted() {
		return res.isCommitted();
	}

	public void reset() {
		res.reset();
	}

	public void setBufferSize(int size) {
		res.setBufferSize(size);
	}

	public int getBufferSize() {
		return res.getBufferSize();
	}

	public void setLocale(Locale locale) {
		res.setLocale(locale);
	}

	public Locale getLocale() {
		return res.getLocale();
	}

	public void flushBuffer() throws IOException {
		res.flushBuffer();
	}

	public void addCookie(Cookie cookie) {
		res.addCookie(cookie);
	}

	public boolean containsHeader(String name) {
		return res.containsHeader(name);
	}

	public String encodeURL(String url) {
		return res.encodeURL(url);
	}

	public String encodeRedirectURL(String url) {
		return res.encodeRedirectURL(url);
	}

	public void sendError(int errCode, String errMsg) throws IOException {
		res.sendError(errCode, errMsg);
	}

	public void sendRedirect(String path) throws IOException {
		res.sendRedirect(path);
	}

	public void setHeader(String name, String value) {
		res.setHeader(name, value);
	}

	/**
	 * Forwards the two-argument setStatus, which the Servlet API marks deprecated.
	 */
	public void setStatus(int statusCode, String statusMessage) {
		res.setStatus(statusCode, statusMessage);
	}

	public void addHeader(String name, String value) {
		res.addHeader(name, value);
	}
}
