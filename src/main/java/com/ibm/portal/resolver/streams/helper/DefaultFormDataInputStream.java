/*
 * Wraps each part of a multipart stream as a Part whose fallback charset is the form's current
 * one, so a field whose Content-Type names no charset is decoded with it. When a part named
 * _charset_ arrives, its value is read at once, replayed to the caller from memory, and from then
 * on becomes the fallback for the fields that follow. Reads go to the current part; closing goes
 * to the multipart stream.
 */
package com.ibm.portal.resolver.streams.helper;

import com.ibm.portal.resolver.streams.FormDataInputStream;
import com.ibm.portal.resolver.streams.MultipartInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * Reads the fields of a form from a multipart stream.
 */
class DefaultFormDataInputStream extends FormDataInputStream {

	// ---- attributes

	private final MultipartInputStream mis;

	/**
	 * Charset of fields without their own: a _charset_ field's value, else the form's.
	 */
	private Charset charset;

	/**
	 * Part last returned, or null before the first and after the last.
	 */
	private DefaultMultipartInputStream.Part current;

	// ---- init

	DefaultFormDataInputStream(MultipartInputStream mis, Charset charset) {
		assert mis != null : "MultipartInputStream mis must not be null";
		assert charset != null : "Charset charset must not be null";

		this.mis = mis;
		this.charset = charset;
	}

	// ---- methods

	/**
	 * A _charset_ field is read at once, as it decodes the fields after it.
	 */
	@Override
	public Entry getNextEntry() throws IOException {
		MultipartInputStream.Entry entry = mis.getNextEntry();
		// mis.getNextEntry has already closed the previous part, so its unread bytes are skipped.
		current = entry == null ? null : new DefaultMultipartInputStream.Part(entry, entry, charset);
		if (current != null && KEY_CHARSET.equals(current.getName())) {
			String value = current.readString();
			// The body was consumed by readString, so the value is re-encoded in the part's
			// charset and served from memory instead.
			current = new DefaultMultipartInputStream.Part(entry, new ByteArrayInputStream(value.getBytes(current.getCharset())), charset);
			// Only fields after this one change; for a value of ISO-8859-1 they decode as Latin-1.
			// An unknown name makes Charset.forName throw an unchecked exception.
			charset = Charset.forName(value.trim());
		}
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
	@Deprecated
	public String readString() throws IOException {
		// Needs a current entry from getNextEntry.
		return current.readString();
	}

	@Override
	@Deprecated
	public int read(Writer out) throws IOException {
		return current.read(out);
	}

	@Override
	public void closeEntry() throws IOException {
		// Closes the part held by mis; for a _charset_ field this is the original entry, not the
		// in-memory copy.
		mis.closeEntry();
	}

	@Override
	public void close() throws IOException {
		mis.close();
	}

	@Override
	public boolean isOpen() {
		return mis.isOpen();
	}

}
