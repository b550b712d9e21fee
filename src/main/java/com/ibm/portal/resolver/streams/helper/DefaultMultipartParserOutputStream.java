package com.ibm.portal.resolver.streams.helper;

import com.ibm.portal.resolver.streams.MultipartContentHandler;
import com.ibm.portal.resolver.streams.MultipartParserOutputStream;
import com.ibm.portal.resolver.streams.StreamFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Parses the multipart bytes written to it and reports the parts to its handler. This is the one
 * boundary scanner of the package: {@link DefaultMultipartInputStream} feeds it too.
 */
class DefaultMultipartParserOutputStream extends MultipartParserOutputStream {

	// ---- states

	private static final int PREAMBLE = 0;
	private static final int DELIMITER_LINE = 1;
	private static final int HEADERS = 2;
	private static final int BODY = 3;
	private static final int EPILOGUE = 4;

	// ---- attributes

	/**
	 * CRLF, two dashes and the boundary.
	 */
	private final byte[] delimiter;

	private final int maxHeaderLineLength;

	/**
	 * The header line being read, or body bytes not yet handed on.
	 */
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	private MultipartContentHandler handler;

	private int state = PREAMBLE;

	/**
	 * Delimiter bytes matched so far; the stream starts as if a CRLF came before it.
	 */
	private int matched = 2;

	private int dashes;

	private DefaultMultipartEntry entry;

	/**
	 * Name of the last header, which a folded line continues.
	 */
	private String lastName;

	// ---- init

	DefaultMultipartParserOutputStream(MultipartContentHandler handler, byte[] boundary, int maxHeaderLineLength) {
		assert handler != null : "MultipartContentHandler handler must not be null";
		assert boundary != null : "byte[] boundary must not be null";

		this.handler = handler;
		this.maxHeaderLineLength = maxHeaderLineLength;
		delimiter = ("\r\n--" + new String(boundary, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
	}

	// ---- methods

	@Override
	public MultipartContentHandler setMultipartContentHandler(MultipartContentHandler eventhandler) {
		assert eventhandler != null : "MultipartContentHandler eventhandler must not be null";

		MultipartContentHandler old = handler;
		handler = eventhandler;
		return old;
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] {(byte) b}, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		for (int i = off; i < off + len; i++) {
			if (state == HEADERS) {
				header(b[i]);
			} else if (state == DELIMITER_LINE) {
				// transport padding and the CR are skipped; two dashes close the document
				if (b[i] == '-' && ++dashes == 2) {
					state = EPILOGUE;
					handler.endDocument();
				} else if (b[i] == '\n') {
					state = HEADERS;
					entry = new DefaultMultipartEntry();
					lastName = null;
				}
			} else if (state != EPILOGUE) {
				scan(b[i]);
			}
		}
		flush();
	}

	/**
	 * Hands on the body bytes read; a delimiter only begun stays back.
	 */
	@Override
	public void flush() throws IOException {
		if (state == BODY && buffer.size() > 0) {
			handler.write(buffer.toByteArray(), 0, buffer.size());
			buffer.reset();
		}
	}

	/**
	 * An IOException where the closing delimiter was not written.
	 */
	@Override
	public void close() throws IOException {
		flush();
		if (state != EPILOGUE) {
			throw new IOException("Multipart stream ends before its closing delimiter");
		}
	}

	/**
	 * Matches c against the delimiter; bytes that turn out not to begin one are body.
	 */
	private void scan(byte c) throws IOException {
		if (c == delimiter[matched]) {
			if (++matched == delimiter.length) {
				flush();
				if (state == PREAMBLE) {
					handler.startDocument();
				} else {
					handler.endEntry();
				}
				state = DELIMITER_LINE;
				matched = 0;
				dashes = 0;
			}
			return;
		}
		// a boundary holds no CR, so only c itself can begin a new delimiter
		if (state == BODY) {
			buffer.write(delimiter, 0, matched);
		}
		matched = c == delimiter[0] ? 1 : 0;
		if (matched == 0 && state == BODY) {
			buffer.write(c);
		}
	}

	private void header(byte c) throws IOException {
		if (c != '\n') {
			if (c != '\r') {
				buffer.write(c);
			}
			if (maxHeaderLineLength != StreamFactory.UNDEFINED && buffer.size() > maxHeaderLineLength) {
				throw new IOException("Header line longer than " + maxHeaderLineLength);
			}
			return;
		}
		String line = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
		buffer.reset();
		int colon = line.indexOf(':');
		if (line.isEmpty()) {
			state = BODY;
			handler.startEntry(entry);
		} else if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && lastName != null) {
			entry.setHeader(lastName, entry.getValue(lastName) + line);
		} else if (colon > 0) {
			lastName = line.substring(0, colon).trim();
			entry.setHeader(lastName, line.substring(colon + 1).trim());
		}
	}

}
