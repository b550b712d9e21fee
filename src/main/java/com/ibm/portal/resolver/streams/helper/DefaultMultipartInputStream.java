/*
 * Pulls bytes from the underlying stream only as far as the caller needs them: each fill reads one
 * chunk and writes it to the parser, whose handler queues a Part per startEntry and appends body
 * bytes to that part's Body. One chunk may hold several parts, so later parts wait in the deque
 * while earlier ones are read. A Body calls fill whenever its buffer runs dry, and closing a Part
 * drains the rest of its body, so getNextEntry parses past unread data. The JavaMail constructor
 * instead preloads every part and never parses.
 */
package com.ibm.portal.resolver.streams.helper;

import com.ibm.portal.IterableListModel;
import com.ibm.portal.resolver.streams.FormDataInputStream;
import com.ibm.portal.resolver.streams.MultipartInputStream;
import com.ibm.portal.resolver.streams.MultipartStream;
import com.ibm.portal.resolver.streams.RuntimeIOException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ParseException;

/**
 * Reads a multipart stream: a {@link DefaultMultipartParserOutputStream} parses the bytes pulled
 * from the underlying stream, and its events queue up the parts.
 */
class DefaultMultipartInputStream extends MultipartInputStream {

	// ---- attributes

	private final InputStream in;

	/**
	 * Null for the JavaMail constructor, where done keeps fill from ever reaching it.
	 */
	private final DefaultMultipartParserOutputStream parser;

	/**
	 * Parts parsed and not yet returned.
	 */
	private final Deque<Part> parts = new ArrayDeque<Part>();

	private final byte[] chunk = new byte[4096];

	/**
	 * Body of the part the parser is filling; body bytes always belong to the last part started.
	 */
	private Body body;

	private Part current;

	/**
	 * Set by endDocument; from then on fill reads nothing more.
	 */
	private boolean done;

	private boolean open = true;

	// ---- init

	/**
	 * Without a boundary, the first line that begins with two dashes gives it.
	 */
	DefaultMultipartInputStream(InputStream in, byte[] boundary, int maxHeaderLineLength) throws IOException {
		assert in != null : "InputStream in must not be null";

		this.in = in;
		ByteArrayOutputStream line = null;
		// Lines before the first one starting with two dashes are preamble and are dropped.
		while (boundary == null) {
			line = new ByteArrayOutputStream();
			for (int c = in.read(); c != '\n'; c = in.read()) {
				if (c == -1) {
					throw new IOException("Multipart stream holds no delimiter line");
				}
				line.write(c);
			}
			// Trimmed so a trailing CR or padding does not become part of the boundary.
			String text = new String(line.toByteArray(), StandardCharsets.ISO_8859_1).trim();
			if (text.startsWith("--")) {
				boundary = text.substring(2).getBytes(StandardCharsets.ISO_8859_1);
			}
		}
		parser = new DefaultMultipartParserOutputStream(new DefaultMultipartContentHandler() {

			@Override
			public void startEntry(MultipartStream.Entry entry) throws IOException {
				body = new Body();
				// Parsed parts are decoded as UTF-8 unless their own Content-Type names a charset.
				parts.add(new Part(entry, body, StandardCharsets.UTF_8));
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
		// The parser expects the delimiter line, and a stream start counts as a preceding CRLF, so
		// feeding the raw line plus its newline puts the parser into the first part's headers.
		if (line != null) {
			// the delimiter line read above
			parser.write(line.toByteArray());
			parser.write('\n');
		}
	}

	/**
	 * Reads the body parts of a JavaMail multipart.
	 */
	DefaultMultipartInputStream(Multipart multipart) throws IOException, MessagingException {
		assert multipart != null : "Multipart multipart must not be null";

		in = new ByteArrayInputStream(new byte[0]);
		parser = null;
		// All parts are already queued, so nothing is left to parse.
		done = true;
		for (int i = 0; i < multipart.getCount(); i++) {
			BodyPart part = multipart.getBodyPart(i);
			DefaultMultipartEntry headers = new DefaultMultipartEntry();
			for (Enumeration<Header> all = part.getAllHeaders(); all.hasMoreElements();) {
				headers.setHeader(all.nextElement());
			}
			// The JavaMail part supplies its own body stream; no Body buffer is used.
			parts.add(new Part(headers, part.getInputStream(), StandardCharsets.UTF_8));
		}
	}

	// ---- methods

	@Override
	public Part getNextEntry() throws IOException {
		// Closing drains the unread rest of the current part, so parsing has reached the next one.
		closeEntry();
		// A chunk may hold only body bytes or headers, so parsing continues until a part is queued
		// or the document ends.
		while (parts.isEmpty() && fill()) {
			// parse on
		}
		// Null once the document has ended and the queue is empty.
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
		// Only the underlying stream is closed; queued parts are left as they are.
		open = false;
		in.close();
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	/**
	 * Parses the next chunk; false after the closing delimiter.
	 */
	private boolean fill() throws IOException {
		if (done) {
			return false;
		}
		// Reads up to 4096 bytes at a time, one chunk per call.
		int n = in.read(chunk);
		if (n == -1) {
			// throws, as the closing delimiter is missing
			parser.close();
		}
		// A chunk can end part-way through a delimiter; the parser keeps those bytes back until it
		// can tell.
		parser.write(chunk, 0, n);
		return true;
	}

	// ---- inner classes

	/**
	 * Body bytes as the parser hands them on.
	 */
	private final class Body extends InputStream {

		private byte[] buf = new byte[0];
		private int pos;
		private boolean ended;
		/**
		 * Set by close; from then on appended bytes are discarded.
		 */
		private boolean closed;

		void append(byte[] b, int off, int len) {
			if (!closed) {
				// Drops the bytes already read and appends the new ones: with 10 buffered, 7 read
				// and 5 new, the array becomes 8 bytes, 3 old and 5 new, and pos returns to 0.
				byte[] joined = new byte[buf.length - pos + len];
				System.arraycopy(buf, pos, joined, 0, buf.length - pos);
				System.arraycopy(b, off, joined, buf.length - pos, len);
				buf = joined;
				pos = 0;
			}
		}

		@Override
		public int read() throws IOException {
			// Goes through the array form so the fill loop lives in one place; the mask turns the
			// signed byte into 0 to 255.
			byte[] one = new byte[1];
			return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			// A fill may only parse bytes of later parts, so it repeats until this body has bytes,
			// has ended or the document is done.
			while (pos == buf.length && !ended && fill()) {
				// parse on
			}
			if (pos == buf.length) {
				return -1;
			}
			// Returns at most what is buffered, possibly fewer than len bytes.
			int n = Math.min(len, buf.length - pos);
			System.arraycopy(buf, pos, b, off, n);
			pos += n;
			return n;
		}

		@Override
		public void close() throws IOException {
			closed = true;
			buf = new byte[0];
			pos = 0;
			// Parses to the end of this part so the next getNextEntry starts after it.
			while (!ended && fill()) {
				// skip
			}
		}

	}

	/**
	 * A part of a multipart or form data stream: headers, body, and the charset that decodes it.
	 */
	static class Part extends FormDataInputStream.Entry {

		private final MultipartStream.Entry headers;
		private final InputStream body;
		private final Charset charset;
		private boolean open = true;

		/**
		 * The charset is that of the part's Content-Type, else fallback.
		 */
		Part(MultipartStream.Entry headers, InputStream body, Charset fallback) throws IOException {
			assert headers != null : "Entry headers must not be null";
			assert body != null : "InputStream body must not be null";

			this.headers = headers;
			this.body = body;
			// An unparsable Content-Type gives an IOException here; an unknown charset name gives
			// an unchecked exception from Charset.forName.
			charset = DefaultStreamFactory.charset(headers.getContentType(), fallback);
		}

		@Override
		public ContentDisposition getContentDisposition() {
			String value = getValue(MultipartStream.KEY_CONTENT_DISPOSITION);
			try {
				return value == null ? null : new ContentDisposition(value);
			} catch (ParseException e) {
				// Wrapped unchecked because getContentDisposition declares no checked exception.
				throw new RuntimeIOException(new IOException(e));
			}
		}

		@Override
		public String getName() {
			ContentDisposition disposition = getContentDisposition();
			// For form-data; name="title" this gives title, and null without the header.
			return disposition == null ? null : disposition.getParameter(MultipartStream.KEY_NAME);
		}

		@Override
		public Charset getCharset() {
			return charset;
		}

		@Override
		public String readString() throws IOException {
			StringWriter out = new StringWriter();
			read(out);
			return out.toString();
		}

		@Override
		public int read(Writer out) throws IOException {
			// Decodes the part's own body, consuming it; the count is of chars, so é in UTF-8
			// counts 1, not 2.
			Reader reader = new InputStreamReader(this, charset);
			char[] buf = new char[4096];
			int count = 0;
			for (int n = reader.read(buf); n != -1; n = reader.read(buf)) {
				out.write(buf, 0, n);
				count += n;
			}
			return count;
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

		@Override
		public void close() throws IOException {
			open = false;
			// For a parsed part this drains its Body; for a JavaMail part it closes that part's
			// stream.
			body.close();
		}

		@Override
		public boolean isOpen() {
			return open;
		}

	}

}
