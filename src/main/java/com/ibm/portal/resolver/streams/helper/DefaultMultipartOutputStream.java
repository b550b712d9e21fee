package com.ibm.portal.resolver.streams.helper;

import com.ibm.portal.resolver.streams.MultipartOutputStream;
import com.ibm.portal.resolver.streams.StreamFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes a multipart stream: a delimiter line and the headers for each entry, then its body.
 */
class DefaultMultipartOutputStream extends MultipartOutputStream {

	// ---- attributes

	private final OutputStream out;

	private final String boundary;

	private final int maxLineLength;

	/**
	 * Whether a delimiter was written; the next begins with CRLF.
	 */
	private boolean started;

	private boolean finished;

	private boolean open = true;

	// ---- init

	DefaultMultipartOutputStream(OutputStream out, byte[] boundary, int maxLineLength) {
		assert out != null : "OutputStream out must not be null";
		assert boundary != null : "byte[] boundary must not be null";

		this.out = out;
		this.boundary = new String(boundary, StandardCharsets.ISO_8859_1);
		this.maxLineLength = maxLineLength;
	}

	// ---- methods

	@Override
	public OutputStream putNextEntry(Entry entry) throws IOException {
		assert entry != null : "Entry entry must not be null";

		delimiter("");
		for (Map.Entry<String, String> header : entry) {
			writeLine(header.getKey() + ": " + header.getValue());
		}
		writeLine("");
		return this;
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void finish() throws IOException {
		if (!finished) {
			finished = true;
			delimiter("--");
			out.flush();
		}
	}

	@Override
	public void closeEntry() throws IOException {
		// a part ends with the next delimiter
	}

	@Override
	public void close() throws IOException {
		if (open) {
			finish();
			open = false;
			out.close();
		}
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	private void delimiter(String end) throws IOException {
		out.write(((started ? "\r\n--" : "--") + boundary + end + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		started = true;
	}

	/**
	 * Writes a header line; an IOException where a line of it, folded or not, is too long.
	 */
	private void writeLine(String line) throws IOException {
		byte[] bytes = (line + "\r\n").getBytes(StandardCharsets.UTF_8);
		int column = 0;
		for (byte c : bytes) {
			column = c == '\n' ? 0 : c == '\r' ? column : column + 1;
			if (maxLineLength != StreamFactory.UNDEFINED && column > maxLineLength) {
				throw new IOException("Header line longer than " + maxLineLength);
			}
		}
		out.write(bytes);
	}

}
