package com.ibm.portal.resolver.streams.helper;

import com.ibm.portal.IterableListModel;
import com.ibm.portal.resolver.streams.MultipartInputStream;
import com.ibm.portal.resolver.streams.MultipartStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads a multipart stream: the bytes it pulls from the underlying stream go to a
 * {@link DefaultMultipartParserOutputStream}, whose events queue up the parts.
 */
class DefaultMultipartInputStream extends MultipartInputStream {


	// ------------------------------------------------------------- attributes

	private final InputStream in;

	private final DefaultMultipartParserOutputStream parser;

	/**
	 * Parts whose headers are read and that getNextEntry has not returned yet.
	 */
	private final Deque<Part> parts = new ArrayDeque<Part>();

	private final byte[] chunk = new byte[4096];

	/**
	 * Body of the part the parser is in.
	 */
	private Body body;

	private Part current;

	private boolean done;

	private boolean open = true;



	// ----------------------------------------------------------------- init

	/**
	 * Where boundary is null it is taken from the first line of the stream that begins with two dashes.
	 */
	DefaultMultipartInputStream(InputStream in, byte[] boundary, int maxHeaderLineLength) throws IOException {
		assert in != null : "InputStream in must not be null";

		this.in = in;
		ByteArrayOutputStream line = null;
		while (boundary == null) {
			line = new ByteArrayOutputStream();
			for (int c = in.read(); c != '\n'; c = in.read()) {
				if (c == -1) {
					throw new IOException("Multipart stream holds no delimiter line");
				}
				line.write(c);
			}
			String text = new String(line.toByteArray(), StandardCharsets.ISO_8859_1).trim();
			if (text.startsWith("--")) {
				boundary = text.substring(2).getBytes(StandardCharsets.ISO_8859_1);
			}
		}
		parser = new DefaultMultipartParserOutputStream(new DefaultMultipartContentHandler() {

			@Override
			public void startEntry(MultipartStream.Entry entry) {
				body = new Body();
				parts.add(new Part(entry, body));
			}

			@Override
			public void write(byte[] buf, int offset, int length) {
				body.append(buf, offset, length);
			}

			@Override
			public void endEntry() {
				body.ended = true;
			}

			@Override
			public void endDocument() {
				done = true;
			}

		}, boundary, maxHeaderLineLength);
		if (line != null) {
			// the delimiter line read above
			parser.write(line.toByteArray());
			parser.write('\n');
		}
	}



	// -------------------------------------------------------------- methods

	/**
	 * Skips what is left of the current entry.
	 */
	@Override
	public Part getNextEntry() throws IOException {
		closeEntry();
		while (parts.isEmpty() && fill()) {
			// parse on until a part begins or the document ends
		}
		current = parts.poll();
		return current;
	}


	@Override
	public int read() throws IOException {
		return current == null ? -1 : current.read();
	}


	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return current == null ? -1 : current.read(b, off, len);
	}


	@Override
	public void closeEntry() throws IOException {
		if (current != null) {
			current.close();
		}
	}


	@Override
	public void close() throws IOException {
		open = false;
		in.close();
	}


	@Override
	public boolean isOpen() {
		return open;
	}


	/**
	 * Parses the next chunk of the underlying stream; false after the closing delimiter.
	 */
	private boolean fill() throws IOException {
		if (done) {
			return false;
		}
		int n = in.read(chunk);
		if (n == -1) {
			// throws, as the closing delimiter is missing
			parser.close();
		}
		parser.write(chunk, 0, n);
		return true;
	}



	// -------------------------------------------------------- inner classes

	/**
	 * Body bytes of a part as the parser hands them on; reading past them parses on.
	 */
	private final class Body extends InputStream {

		private byte[] buf = new byte[0];
		private int pos;
		private boolean ended;
		private boolean closed;

		void append(byte[] b, int off, int len) {
			if (!closed) {
				byte[] joined = new byte[buf.length - pos + len];
				System.arraycopy(buf, pos, joined, 0, buf.length - pos);
				System.arraycopy(b, off, joined, buf.length - pos, len);
				buf = joined;
				pos = 0;
			}
		}

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			while (pos == buf.length && !ended && fill()) {
				// parse on until body bytes come
			}
			if (pos == buf.length) {
				return -1;
			}
			int n = Math.min(len, buf.length - pos);
			System.arraycopy(buf, pos, b, off, n);
			pos += n;
			return n;
		}

		/**
		 * Drops the rest of the body and parses on to its end.
		 */
		@Override
		public void close() throws IOException {
			closed = true;
			buf = new byte[0];
			pos = 0;
			while (!ended && fill()) {
				// skip
			}
		}

	}


	/**
	 * A part: its headers, and the stream its body is read from.
	 */
	static class Part extends MultipartInputStream.Entry {

		private final MultipartStream.Entry headers;
		private final InputStream body;
		private boolean open = true;

		Part(MultipartStream.Entry headers, InputStream body) {
			assert headers != null : "Entry headers must not be null";
			assert body != null : "InputStream body must not be null";

			this.headers = headers;
			this.body = body;
		}

		@Override
		public String getValue(String key) {
			return headers.getValue(key);
		}

		@Override
		public String getContentType() {
			return headers.getContentType();
		}

		@Override
		public Iterator<Map.Entry<String, String>> iterator() {
			return headers.iterator();
		}

		@Override
		public IterableListModel<String> getNames() {
			return headers.getNames();
		}

		@Override
		public int read() throws IOException {
			return body.read();
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			return body.read(b, off, len);
		}

		/**
		 * Skips the rest of the body, so the stream stands at the next part.
		 */
		@Override
		public void close() throws IOException {
			open = false;
			body.close();
		}

		@Override
		public boolean isOpen() {
			return open;
		}

	}


}
