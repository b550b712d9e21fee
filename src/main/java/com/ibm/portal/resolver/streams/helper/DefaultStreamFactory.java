/*
 * Builds every stream of the package from requests, data sources, JavaMail multiparts, ZIP files
 * and plain streams. Boundaries given as strings become bytes in ISO-8859-1; where a Content-Type
 * is given, its boundary parameter is used, or found in the body when absent. The archive, form
 * and MIME factories wrap a multipart input stream, and the content handler factories connect a
 * parser's events to a multipart writer, so one multipart stream can be rewritten into another.
 * The static helpers copy bytes and parse content types and charsets for the other classes.
 */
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipInputStream;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.ParseException;
import javax.mail.util.ByteArrayDataSource;
import javax.portlet.ActionRequest;
import javax.servlet.ServletRequest;

/**
 * The default {@link StreamFactory}; the host makes it from the extension in plugin.xml.
 */
public class DefaultStreamFactory implements StreamFactory {

	/**
	 * One generator for every boundary this class creates.
	 */
	private static final Random RANDOM = new SecureRandom();

	// ---- init

	/**
	 * Made by the host from the extension in plugin.xml.
	 */
	public DefaultStreamFactory() {
	}

	// ---- MultipartParserOutputStream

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
		// UNDEFINED turns the parser's header line check off.
		return new DefaultMultipartParserOutputStream(handler, boundary, UNDEFINED);
	}

	// ---- MultipartOutputStream

	@Override
	public MultipartParserMultipartOutputStream createMultipartOutputStream(MultipartContentHandler handler) throws IOException {
		return new DefaultMultipartParserMultipartOutputStream(handler);
	}

	@Override
	public MultipartContentHandler createMultipartContentHandler(final MultipartOutputStream mos) throws IOException {
		// startEntry becomes putNextEntry, body bytes become write and endDocument becomes finish;
		// the other events keep the inherited handling.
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
		// A parser built with this handler reads parts under one boundary while mos writes them
		// under another.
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

	// ---- MultipartInputStream

	@Override
	public MultipartInputStream createMultipartInputStream(ActionRequest request, int maxHeaderLineLength) throws IOException {
		// The boundary comes from the request's Content-Type, which must be present to parse.
		return createMultipartInputStream(request.getPortletInputStream(), contentType(request.getContentType()), maxHeaderLineLength);
	}

	@Override
	public MultipartInputStream createMultipartInputStream(ServletRequest request, int maxHeaderLineLength) throws IOException {
		return createMultipartInputStream(request.getInputStream(), contentType(request.getContentType()), maxHeaderLineLength);
	}

	@Override
	public MultipartInputStream createMultipartInputStream(InputStream is, String boundary, int maxHeaderLineLength) throws IOException {
		return createMultipartInputStream(is, bytes(boundary), maxHeaderLineLength);
	}

	@Override
	public MultipartInputStream createMultipartInputStream(InputStream is, byte[] boundary, int maxHeaderLineLength) throws IOException {
		// This path never takes the boundary from the body; only the ContentType overloads pass a
		// null boundary on.
		assert boundary != null : "byte[] boundary must not be null";

		return new DefaultMultipartInputStream(is, boundary, maxHeaderLineLength);
	}

	@Override
	public MultipartInputStream createMultipartInputStream(InputStream is, ContentType contentType, int maxHeaderLineLength) throws IOException {
		// Throws for a non-multipart type; a missing boundary parameter yields null, and the
		// stream then takes the boundary from the body.
		String boundary = multipartBoundary(contentType);
		return new DefaultMultipartInputStream(is, boundary == null ? null : bytes(boundary), maxHeaderLineLength);
	}

	@Override
	public MultipartInputStream createMultipartInputStream(Multipart mimeMultipart) throws IOException, MessagingException {
		return new DefaultMultipartInputStream(mimeMultipart);
	}

	@Override
	public MultipartInputStream createMultipartInputStream(DataSource ds, int maxHeaderLineLength) throws IOException {
		return createMultipartInputStream(ds.getInputStream(), contentType(ds.getContentType()), maxHeaderLineLength);
	}

	/**
	 * Digits and lower case letters: at most 70, fewer where the closing delimiter line would not fit.
	 */
	@Override
	public String createMultipartBoundary(int maxHeaderLineLength) throws IOException {
		// The closing delimiter line is two dashes, the boundary and two dashes, hence four under
		// the limit: 40 gives 36 characters, 100 gives 70, and 4 gives 0 and so the IOException
		// below.
		int length = maxHeaderLineLength == UNDEFINED ? 70 : Math.min(70, maxHeaderLineLength - 4);
		if (length < 1) {
			throw new IOException("No boundary fits in header lines of " + maxHeaderLineLength);
		}
		StringBuilder boundary = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// forDigit maps 0 to 35 onto 0 to 9 and a to z.
			boundary.append(Character.forDigit(RANDOM.nextInt(36), 36));
		}
		return boundary.toString();
	}

	// ---- ArchiveInputStream

	@Override
	public ArchiveInputStream createArchiveInputStream(MultipartInputStream mis) throws IOException {
		// Nested parts are parsed only for form streams, so no header limit is passed here.
		return new DefaultArchiveInputStream(null, mis, UNDEFINED);
	}

	@Override
	public ArchiveInputStream createArchiveInputStream(FormDataInputStream fdis, int maxHeaderLineLength) throws IOException {
		// The limit applies to nested multipart parts parsed inside the form.
		return new DefaultArchiveInputStream(null, fdis, maxHeaderLineLength);
	}

	@Override
	public ArchiveInputStream createArchiveInputStream(InputStream is, String boundary, int maxHeaderLineLength) throws IOException {
		return createArchiveInputStream(createMultipartInputStream(is, boundary, maxHeaderLineLength));
	}

	@Override
	public ArchiveInputStream createArchiveInputStream(File f) throws IOException {
		// Closing the returned stream closes the ZipInputStream and with it the file.
		return createArchiveInputStream(new ZipInputStream(new FileInputStream(f)));
	}

	@Override
	public ArchiveInputStream createArchiveInputStream(ZipInputStream zis) throws IOException {
		return new DefaultArchiveInputStream(zis, null, UNDEFINED);
	}

	@Override
	public ArchiveInputStream createArchiveInputStream(InputStream is, ContentType contentType, int maxHeaderLineLength) throws IOException {
		if (contentType.match(FormDataInputStream.CONTENT_TYPE_FORM_DATA)) {
			return createArchiveInputStream(createFormDataInputStream(is, contentType, maxHeaderLineLength), maxHeaderLineLength);
		} else if (contentType.match("multipart/*")) {
			return createArchiveInputStream(createMultipartInputStream(is, contentType, maxHeaderLineLength));
		}
		return createArchiveInputStream(new ZipInputStream(is));
	}

	@Override
	public MimeMultipart createMimeMultipart(MultipartInputStream mis) throws IOException, MessagingException {
		assert mis != null : "MultipartInputStream mis must not be null";

		MimeMultipart multipart = new MimeMultipart(mis instanceof FormDataInputStream ? FormDataInputStream.VALUE_FORM_DATA : "mixed");
		// Reads every remaining entry to its end and holds all bodies in memory; the subtype is
		// form-data for form streams, else mixed.
		for (MultipartInputStream.Entry entry = mis.getNextEntry(); entry != null; entry = mis.getNextEntry()) {
			InternetHeaders headers = new InternetHeaders();
			for (Map.Entry<String, String> header : entry) {
				headers.addHeader(header.getKey(), header.getValue());
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// Each entry is itself the input stream of its body.
			copy(entry, body);
			multipart.addBodyPart(new MimeBodyPart(headers, body.toByteArray()));
		}
		return multipart;
	}

	// ---- FormDataOutputStream

	@Override
	public FormDataOutputStream createFormDataOutputStream(OutputStream out, String boundary, int maxHeaderLineLength) throws IOException {
		return createFormDataOutputStream(out, bytes(boundary), maxHeaderLineLength);
	}

	@Override
	public FormDataOutputStream createFormDataOutputStream(OutputStream out, byte[] boundary, int maxHeaderLineLength) throws IOException {
		return createFormDataOutputStream(createMultipartOutputStream(out, boundary, maxHeaderLineLength), maxHeaderLineLength);
	}

	@Override
	public FormDataOutputStream createFormDataOutputStream(MultipartOutputStream mos, int maxHeaderLineLength) throws IOException {
		// The header line limit is applied by mos, which the overload above builds with it.
		return new DefaultFormDataOutputStream(mos);
	}

	// ---- FormDataInputStream

	@Override
	public FormDataInputStream createFormDataInputStream(ActionRequest request, int maxHeaderLineLength) throws IOException {
		return createFormDataInputStream(request.getPortletInputStream(), contentType(request.getContentType()), maxHeaderLineLength);
	}

	@Override
	public FormDataInputStream createFormDataInputStream(ServletRequest request, int maxHeaderLineLength) throws IOException {
		return createFormDataInputStream(request.getInputStream(), contentType(request.getContentType()), maxHeaderLineLength);
	}

	@Override
	public FormDataInputStream createFormDataInputStream(InputStream is, ContentType contentType, int maxHeaderLineLength) throws IOException {
		return createFormDataInputStream(createMultipartInputStream(is, contentType, maxHeaderLineLength), contentType, maxHeaderLineLength);
	}

	@Override
	@Deprecated
	public FormDataInputStream createFormDataInputStream(MultipartInputStream mis) throws IOException {
		// Without a Content-Type, fields without their own charset decode as UTF-8.
		return new DefaultFormDataInputStream(mis, StandardCharsets.UTF_8);
	}

	@Override
	public FormDataInputStream createFormDataInputStream(MultipartInputStream mis, ContentType contentType, int maxHeaderLineLength) throws IOException {
		// Called only to reject a non-multipart type; the boundary was already used when mis was
		// made.
		multipartBoundary(contentType);
		// Fields without their own charset use the Content-Type's charset parameter, else UTF-8.
		return new DefaultFormDataInputStream(mis, charset(contentType.toString(), StandardCharsets.UTF_8));
	}

	// ---- DataSource

	@Override
	public DataSource createDataSource(ActionRequest request) throws IOException {
		// The data source gets a null name.
		return createDataSource(request, null);
	}

	@Override
	public DataSource createDataSource(ServletRequest request) throws IOException {
		return createDataSource(request, null);
	}

	@Override
	public DataSource createDataSource(ActionRequest request, String name) throws IOException {
		return dataSource(request.getPortletInputStream(), request.getContentType(), name);
	}

	@Override
	public DataSource createDataSource(ServletRequest request, String name) throws IOException {
		return dataSource(request.getInputStream(), request.getContentType(), name);
	}

	// ---- helpers

	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[4096];
		// Stops at -1 and closes neither stream; both belong to the caller.
		for (int n = in.read(buf); n != -1; n = in.read(buf)) {
			out.write(buf, 0, n);
		}
	}

	/**
	 * The charset parameter of contentType, else fallback.
	 */
	static Charset charset(String contentType, Charset fallback) throws IOException {
		String name = contentType == null ? null : contentType(contentType).getParameter("charset");
		// A content type that does not parse gives an IOException; an unknown charset name makes
		// Charset.forName throw an unchecked exception.
		return name == null ? fallback : Charset.forName(name);
	}

	static ContentType contentType(String value) throws IOException {
		assert value != null : "String value must not be null";

		try {
			// ParseException is wrapped so callers handle one checked exception.
			return new ContentType(value);
		} catch (ParseException e) {
			throw new IOException(e);
		}
	}

	/**
	 * The request body, read into memory so that each getInputStream starts at its beginning;
	 * getOutputStream refuses with an IOException.
	 */
	private static DataSource dataSource(InputStream body, String contentType, String name) throws IOException {
		// ByteArrayDataSource reads the whole body here and holds it in memory.
		ByteArrayDataSource ds = new ByteArrayDataSource(body, contentType);
		ds.setName(name);
		return ds;
	}

	private static byte[] bytes(String boundary) {
		assert boundary != null : "String boundary must not be null";

		// ISO-8859-1 maps each char up to 255 to one byte, so the boundary bytes match its header
		// text one to one.
		return boundary.getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * The boundary parameter of contentType, or null; an IOException where it is not multipart/*.
	 */
	private static String multipartBoundary(ContentType contentType) throws IOException {
		assert contentType != null : "ContentType contentType must not be null";

		// Compared ignoring case, so MULTIPART/mixed passes; the subtype is not checked.
		if (!MultipartStream.VALUE_MULTIPART.equalsIgnoreCase(contentType.getPrimaryType())) {
			throw new IOException("Not a multipart content type: " + contentType);
		}
		return contentType.getParameter(MultipartStream.KEY_MIME_BOUNDARY);
	}

}
