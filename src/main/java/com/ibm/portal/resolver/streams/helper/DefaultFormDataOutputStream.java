/*
 * Writes form fields and files as entries of a multipart stream, building each entry's
 * Content-Disposition header and, for files, its Content-Type. Field values are encoded with the
 * current charset, UTF-8 until writeCharset changes it; writeCharset both switches it and emits a
 * _charset_ field naming it. Raw writes, flush, finish and close go straight to the underlying
 * MultipartOutputStream.
 */
package com.ibm.portal.resolver.streams.helper;

import com.ibm.portal.resolver.streams.FormDataInputStream;
import com.ibm.portal.resolver.streams.FormDataOutputStream;
import com.ibm.portal.resolver.streams.MultipartOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.activation.FileTypeMap;
import javax.mail.internet.ParseException;

/**
 * Writes form fields and files to a multipart stream.
 */
class DefaultFormDataOutputStream extends FormDataOutputStream {

	// ---- attributes

	private final MultipartOutputStream mos;

	private Charset charset = StandardCharsets.UTF_8;

	// ---- init

	DefaultFormDataOutputStream(MultipartOutputStream mos) {
		assert mos != null : "MultipartOutputStream mos must not be null";

		this.mos = mos;
	}

	// ---- methods

	@Override
	public Charset getCharset() {
		return charset;
	}

	@Override
	public void writeCharset(Charset charset) throws IOException {
		assert charset != null : "Charset charset must not be null";

		// Set before the field is written, so the _charset_ value and every later field use the
		// new charset.
		this.charset = charset;
		writeParameter(FormDataInputStream.KEY_CHARSET, charset.name());
	}

	@Override
	public void writeCharset(String charsetName) throws IOException {
		// Charset.forName throws an unchecked exception for an unknown or illegal name, before
		// anything is written.
		writeCharset(Charset.forName(charsetName));
	}

	@Override
	public void writeParameter(String name, String value) throws IOException {
		assert value != null : "String value must not be null";

		// The field's body is the encoded value alone: héllo is 6 bytes in UTF-8 and 5 in
		// ISO-8859-1.
		mos.putNextEntry(entry(name, null)).write(value.getBytes(charset));
	}

	@Override
	public void writeFile(String name, File file) throws IOException {
		// try-with-resources closes the file even when copying fails; the part's filename is the
		// file's own name without its directory.
		try (InputStream is = new FileInputStream(file)) {
			writeFile(name, file.getName(), is);
		}
	}

	@Override
	public void writeFile(String name, String filename, InputStream is) throws IOException {
		// copy reads is to its end but closes neither is nor the entry stream; the caller owns is.
		DefaultStreamFactory.copy(is, putNextFile(name, filename));
	}

	@Override
	public OutputStream putNextFile(String name, String filename) throws IOException {
		// A null filename would make entry build a plain field, without filename or Content-Type.
		assert filename != null : "String filename must not be null";

		return mos.putNextEntry(entry(name, filename));
	}

	@Override
	public OutputStream putNextEntry(Entry entry) throws IOException {
		// Headers go out as given, without the disposition and type handling of the other methods.
		return mos.putNextEntry(entry);
	}

	@Override
	public void write(int b) throws IOException {
		mos.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		mos.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		mos.flush();
	}

	@Override
	public void finish() throws IOException {
		mos.finish();
	}

	@Override
	public void closeEntry() throws IOException {
		mos.closeEntry();
	}

	@Override
	public void close() throws IOException {
		mos.close();
	}

	@Override
	public boolean isOpen() {
		return mos.isOpen();
	}

	/**
	 * Headers of a field, or of a file with the Content-Type the default FileTypeMap gives.
	 */
	private static DefaultMultipartFormDataEntry entry(String name, String filename) throws IOException {
		DefaultMultipartFormDataEntry entry = new DefaultMultipartFormDataEntry();
		try {
			if (filename == null) {
				// A field gets only a Content-Disposition with its name; no Content-Type header is
				// set.
				entry.setContentDisposition(name);
			} else {
				entry.setContentDisposition(name, filename);
				// The type is looked up from the filename alone, not from the file's content.
				entry.setContentType(FileTypeMap.getDefaultFileTypeMap().getContentType(filename));
			}
		} catch (ParseException e) {
			// ParseException is wrapped so callers see only IOException.
			throw new IOException(e);
		}
		return entry;
	}

}
