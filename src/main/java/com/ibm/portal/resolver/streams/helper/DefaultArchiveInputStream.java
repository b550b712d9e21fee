package com.ibm.portal.resolver.streams.helper;

import com.ibm.portal.resolver.streams.ArchiveInputStream;
import com.ibm.portal.resolver.streams.FormDataInputStream;
import com.ibm.portal.resolver.streams.MultipartInputStream;
import com.ibm.portal.resolver.streams.MultipartStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ContentType;

/**
 * Reads the entries of a ZIP stream, or the parts of a multipart stream as entries named by
 * their filename, else their name. A form's multipart/* part is read as nested multipart, each
 * of its parts an entry.
 */
class DefaultArchiveInputStream extends ArchiveInputStream {

	// ---- attributes

	private final ZipInputStream zis;

	private final MultipartInputStream mis;

	private final int maxHeaderLineLength;

	private MultipartInputStream inner;

	private Entry current;

	// ---- init

	/**
	 * Reads zis where it is given, else mis.
	 */
	DefaultArchiveInputStream(ZipInputStream zis, MultipartInputStream mis, int maxHeaderLineLength) {
		assert zis != null || mis != null : "ZipInputStream zis or MultipartInputStream mis must not be null";

		this.zis = zis;
		this.mis = mis;
		this.maxHeaderLineLength = maxHeaderLineLength;
	}

	// ---- methods

	@Override
	public Entry getNextEntry() throws IOException {
		// Closing skips the unread rest so the next entry starts at its own beginning.
		if (current != null) {
			current.close();
		}
		if (zis != null) {
			ZipEntry entry = zis.getNextEntry();
			// Every ZIP entry reads from zis itself, which stops at the end of the current
			// ZipEntry.
			current = entry == null ? null : new ArchiveEntry(entry.getName(), zis);
			return current;
		}
		// Parts of a nested multipart come first; once inner yields null it is dropped and the
		// outer stream moves on.
		MultipartInputStream.Entry part = inner == null ? null : inner.getNextEntry();
		if (part == null) {
			inner = null;
			part = mis.getNextEntry();
		}
		// Cleared so the recursive call below does not close the outer part whose body the nested
		// stream is reading.
		current = null;
		if (part == null) {
			return null;
		}
		ContentType type = part.getContentType() == null ? null : DefaultStreamFactory.contentType(part.getContentType());
		if (mis instanceof FormDataInputStream && type != null && type.match("multipart/*")) {
			// Without a boundary parameter, DefaultMultipartInputStream takes it from the first
			// line beginning with two dashes.
			String boundary = type.getParameter(MultipartStream.KEY_MIME_BOUNDARY);
			inner = new DefaultMultipartInputStream(part, boundary == null ? null : boundary.getBytes(StandardCharsets.ISO_8859_1), maxHeaderLineLength);
			// Returns the nested stream's first part; if it holds none, the call falls through to
			// the next outer part.
			return getNextEntry();
		}
		DefaultMultipartInputStream.Part headers = new DefaultMultipartInputStream.Part(part, part, StandardCharsets.UTF_8);
		ContentDisposition disposition = headers.getContentDisposition();
		String filename = disposition == null ? null : disposition.getParameter(MultipartStream.KEY_FILENAME);
		// For Content-Disposition form-data; name="upload"; filename="a.txt" the entry is named
		// a.txt; without filename it is upload, and null without the header.
		current = new ArchiveEntry(filename == null ? headers.getName() : filename, part);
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
	public void close() throws IOException {
		(zis != null ? zis : mis).close();
	}

	// ---- inner classes

	/**
	 * An entry read from the ZIP stream or a part.
	 */
	private final class ArchiveEntry extends Entry {

		private final String name;
		private final InputStream body;
		private boolean open = true;

		ArchiveEntry(String name, InputStream body) {
			this.name = name;
			this.body = body;
		}

		@Override
		public String getName() {
			return name;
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
			// A ZIP entry shares zis, so closing it only skips to the end of that entry; closing
			// zis would end the whole archive.
			if (body == zis) {
				zis.closeEntry();
			} else {
				body.close();
			}
		}

		@Override
		public boolean isOpen() {
			return open;
		}

	}

}
