package com.ibm.portal.resolver.streams.helper;

import com.ibm.portal.resolver.streams.ArchiveInputStream;
import com.ibm.portal.resolver.streams.FormDataInputStream;
import com.ibm.portal.resolver.streams.FormDataOutputStream;
import com.ibm.portal.resolver.streams.MultipartContentHandler;
import com.ibm.portal.resolver.streams.MultipartInputStream;
import com.ibm.portal.resolver.streams.MultipartOutputStream;
import com.ibm.portal.resolver.streams.MultipartParserMultipartOutputStream;
import com.ibm.portal.resolver.streams.MultipartParserOutputStream;
import com.ibm.portal.resolver.streams.MultipartStream;
import com.ibm.portal.resolver.streams.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Random;
import java.util.zip.ZipInputStream;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMultipart;
import javax.portlet.ActionRequest;
import javax.servlet.ServletRequest;

/**
 * The default {@link StreamFactory}; the host makes it from the extension in plugin.xml.
 */
public class DefaultStreamFactory implements StreamFactory {


	/**
	 * Characters of the boundaries made here, all of them allowed by RFC 2046.
	 */
	private static final String BOUNDARY_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

	private static final Random RANDOM = new SecureRandom();



	// ----------------------------------------------------------------- init

	/**
	 * Made by the host from the extension's class attribute.
	 */
	public DefaultStreamFactory() {
	}



	// ----------------------------------------------- MultipartParserOutputStream

	@Override
	public MultipartParserOutputStream createMultipartParserOutputStream(String boundary) throws IOException {
		return createMultipartParserOutputStream(new DefaultMultipartContentHandler(), boundary);
	}


	@Override
	public MultipartParserOutputStream createMultipartParserOutputStream(byte[] boundary) throws IOException {
		return createMultipartParserOutputStream(new DefaultMultipartContentHandler(), boundary);
	}


	@Override
	public MultipartParserOutputStream createMultipartParserOutputStream(MultipartContentHandler handler, String boundary) throws IOException {
		return createMultipartParserOutputStream(handler, bytes(boundary));
	}


	@Override
	public MultipartParserOutputStream createMultipartParserOutputStream(MultipartContentHandler handler, byte[] boundary) throws IOException {
		return new DefaultMultipartParserOutputStream(handler, boundary, UNDEFINED);
	}



	// ----------------------------------------------- MultipartOutputStream

	@Override
	public MultipartParserMultipartOutputStream createMultipartOutputStream(MultipartContentHandler handler) throws IOException {
		return new DefaultMultipartParserMultipartOutputStream(handler);
	}


	/**
	 * startEntry puts the next entry, write writes its body and endDocument finishes mos.
	 */
	@Override
	public MultipartContentHandler createMultipartContentHandler(final MultipartOutputStream mos) throws IOException {
		assert mos != null : "MultipartOutputStream mos must not be null";

		return new DefaultMultipartContentHandler() {

			@Override
			public void startEntry(MultipartStream.Entry entry) throws IOException {
				mos.putNextEntry(entry);
			}

			@Override
			public void write(byte[] buf, int offset, int length) throws IOException {
				mos.write(buf, offset, length);
			}

			@Override
			public void endDocument() throws IOException {
				mos.finish();
			}

		};
	}


	@Override
	public MultipartContentHandler createMultipartContentHandler(OutputStream out, String boundary, int maxLineLength) throws IOException {
		return createMultipartContentHandler(createMultipartOutputStream(out, boundary, maxLineLength));
	}


	@Override
	public MultipartContentHandler createMultipartContentHandler(OutputStream out, byte[] boundary, int maxLineLength) throws IOException {
		return createMultipartContentHandler(createMultipartOutputStream(out, boundary, maxLineLength));
	}


	@Override
	public MultipartOutputStream createMultipartOutputStream(OutputStream out, String boundary, int maxLineLength) throws IOException {
		return createMultipartOutputStream(out, bytes(boundary), maxLineLength);
	}


	@Override
	public MultipartOutputStream createMultipartOutputStream(OutputStream out, byte[] boundary, int maxLineLength) throws IOException {
		return new DefaultMultipartOutputStream(out, boundary, maxLineLength);
	}



	// ----------------------------------------------- MultipartInputStream

	@Override
	public MultipartInputStream createMultipartInputStream(ActionRequest request, int maxHeaderLineLength) throws IOException {
		throw new UnsupportedOperationException();
	}


	@Override
	public MultipartInputStream createMultipartInputStream(ServletRequest request, int maxHeaderLineLength) throws IOException {
		throw new UnsupportedOperationException();
	}


	@Override
	public MultipartInputStream createMultipartInputStream(InputStream is, String boundary, int maxHeaderLineLength) throws IOException {
		return createMultipartInputStream(is, bytes(boundary), maxHeaderLineLength);
	}


	@Override
	public MultipartInputStream createMultipartInputStream(InputStream is, byte[] boundary, int maxHeaderLineLength) throws IOException {
		assert boundary != null : "byte[] boundary must not be null";

		return new DefaultMultipartInputStream(is, boundary, maxHeaderLineLength);
	}


	/**
	 * Without a boundary parameter the boundary is taken from the stream's first delimiter line.
	 */
	@Override
	public MultipartInputStream createMultipartInputStream(InputStream is, ContentType contentType, int maxHeaderLineLength) throws IOException {
		String boundary = multipartBoundary(contentType);
		return new DefaultMultipartInputStream(is, boundary == null ? null : bytes(boundary), maxHeaderLineLength);
	}


	@Override
	public MultipartInputStream createMultipartInputStream(Multipart mimeMultipart) throws IOException, MessagingException {
		throw new UnsupportedOperationException();
	}


	@Override
	public MultipartInputStream createMultipartInputStream(DataSource ds, int maxHeaderLineLength) throws IOException {
		throw new UnsupportedOperationException();
	}


	/**
	 * Random, at most 70 characters long, and short enough that the closing delimiter line
	 * fits in maxHeaderLineLength.
	 */
	@Override
	public String createMultipartBoundary(int maxHeaderLineLength) throws IOException {
		int length = maxHeaderLineLength == UNDEFINED ? 70 : Math.min(70, maxHeaderLineLength - 4);
		if (length < 1) {
			throw new IOException("No boundary fits in header lines of " + maxHeaderLineLength);
		}
		StringBuilder boundary = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			boundary.append(BOUNDARY_CHARS.charAt(RANDOM.nextInt(BOUNDARY_CHARS.length())));
		}
		return boundary.toString();
	}



	// ----------------------------------------------- ArchiveInputStream

	@Override
	public ArchiveInputStream createArchiveInputStream(MultipartInputStream mis) throws IOException {
		throw new UnsupportedOperationException();
	}


	@Override
	public ArchiveInputStream createArchiveInputStream(FormDataInputStream fdis, int maxHeaderLineLength) throws IOException {
		throw new UnsupportedOperationException();
	}


	@Override
	public ArchiveInputStream createArchiveInputStream(InputStream is, String boundary, int maxHeaderLineLength) throws IOException {
		throw new UnsupportedOperationException();
	}


	@Override
	public ArchiveInputStream createArchiveInputStream(File f) throws IOException {
		throw new UnsupportedOperationException();
	}


	@Override
	public ArchiveInputStream createArchiveInputStream(ZipInputStream zis) throws IOException {
		throw new UnsupportedOperationException();
	}


	@Override
	public ArchiveInputStream createArchiveInputStream(InputStream is, ContentType contentType, int maxHeaderLineLength) throws IOException {
		throw new UnsupportedOperationException();
	}


	@Override
	public MimeMultipart createMimeMultipart(MultipartInputStream mis) throws IOException, MessagingException {
		throw new UnsupportedOperationException();
	}



	// ----------------------------------------------- FormDataOutputStream

	@Override
	public FormDataOutputStream createFormDataOutputStream(OutputStream out, String boundary, int maxHeaderLineLength) throws IOException {
		throw new UnsupportedOperationException();
	}


	@Override
	public FormDataOutputStream createFormDataOutputStream(OutputStream out, byte[] boundary, int maxHeaderLineLength) throws IOException {
		throw new UnsupportedOperationException();
	}


	@Override
	public FormDataOutputStream createFormDataOutputStream(MultipartOutputStream fdos, int maxHeaderLineLength) throws IOException {
		throw new UnsupportedOperationException();
	}



	// ----------------------------------------------- FormDataInputStream

	@Override
	public FormDataInputStream createFormDataInputStream(ActionRequest request, int maxHeaderLineLength) throws IOException {
		throw new UnsupportedOperationException();
	}


	@Override
	public FormDataInputStream createFormDataInputStream(ServletRequest request, int maxHeaderLineLength) throws IOException {
		throw new UnsupportedOperationException();
	}


	@Override
	public FormDataInputStream createFormDataInputStream(InputStream is, ContentType contentType, int maxHeaderLineLength) throws IOException {
		throw new UnsupportedOperationException();
	}


	@Override
	@Deprecated
	public FormDataInputStream createFormDataInputStream(MultipartInputStream mis) throws IOException {
		throw new UnsupportedOperationException();
	}


	@Override
	public FormDataInputStream createFormDataInputStream(MultipartInputStream mis, ContentType contentType, int maxHeaderLineLength) throws IOException {
		throw new UnsupportedOperationException();
	}



	// ----------------------------------------------- DataSource

	@Override
	public DataSource createDataSource(ActionRequest request) throws IOException {
		throw new UnsupportedOperationException();
	}


	@Override
	public DataSource createDataSource(ServletRequest request) throws IOException {
		throw new UnsupportedOperationException();
	}


	@Override
	public DataSource createDataSource(ActionRequest request, String name) throws IOException {
		throw new UnsupportedOperationException();
	}


	@Override
	public DataSource createDataSource(ServletRequest request, String name) throws IOException {
		throw new UnsupportedOperationException();
	}



	// ----------------------------------------------- helpers

	private static byte[] bytes(String boundary) {
		assert boundary != null : "String boundary must not be null";

		return boundary.getBytes(StandardCharsets.ISO_8859_1);
	}


	/**
	 * The boundary parameter of contentType, or null; an IOException where it is not multipart/*.
	 */
	private static String multipartBoundary(ContentType contentType) throws IOException {
		assert contentType != null : "ContentType contentType must not be null";

		if (!MultipartStream.VALUE_MULTIPART.equalsIgnoreCase(contentType.getPrimaryType())) {
			throw new IOException("Not a multipart content type: " + contentType);
		}
		return contentType.getParameter(MultipartStream.KEY_MIME_BOUNDARY);
	}


}
