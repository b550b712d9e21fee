/*
 * Exercises DefaultStreamFactory through the StreamFactory interface. Multipart bytes are read as
 * parts, form fields, archive entries and JavaMail multiparts, written back, and turned into
 * parser events and back. Most round trips end by comparing against the same expected strings,
 * chiefly PARTS. Helpers flatten a whole parse into one string so that one assertEquals checks it.
 * Handler and request doubles are dynamic proxies. JUnit makes a new instance for each test, and
 * every input stream is built fresh, so tests share no mutable state.
 */
package com.ibm.portal.resolver.streams.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.activation.DataSource;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMultipart;
import javax.portlet.ActionRequest;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;

import org.junit.Test;

public class StreamsTest {

	/**
	 * The sample of MultipartStream's Javadoc; a body holds CR, LF, dashes and text that begins like the boundary.
	 */
	private static final String SAMPLE = "preamble\r\n--AaB03x\r\nContent-Disposition: form-data; name=field1\r\n\r\nvalue1\r\n--AaB03x\r\n"
			+ "Content-Disposition: form-data; name=pics; filename=file1.txt\r\nContent-Type: text/plain\r\n\r\na\r\n--AaB0\rx--AaB03x\n\r\n--AaB03x--\r\nepilogue";

	/**
	 * What parts() yields for SAMPLE: each part's Content-Disposition, '=', its body, ';'. The
	 * second body keeps its CR, LF and the near-boundary text, while the CRLF before each
	 * delimiter is not part of any body.
	 */
	private static final String PARTS = "form-data; name=field1=value1;form-data; name=pics; filename=file1.txt=a\r\n--AaB0\rx--AaB03x\n;";

	/**
	 * A form whose field "files" holds two files as a nested multipart/mixed.
	 */
	private static final String NESTED = "--AaB03x\r\nContent-Disposition: form-data; name=field1\r\n\r\nvalue1\r\n--AaB03x\r\n"
			+ "Content-Disposition: form-data; name=files\r\nContent-Type: multipart/mixed; boundary=BbC04y\r\n\r\n--BbC04y\r\nContent-Disposition: file; filename=a.txt\r\n\r\nA\r\n"
			+ "--BbC04y\r\nContent-Disposition: file; filename=b.txt\r\n\r\nB\r\n--BbC04y--\r\n--AaB03x--";

	/**
	 * The form type used by the request doubles and most form tests; its boundary parameter
	 * matches SAMPLE.
	 */
	private static final String FORM = "multipart/form-data; boundary=AaB03x";

	private final StreamFactory factory = new DefaultStreamFactory();

	private static InputStream in(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads until the stream ends, so given an entry it returns only that entry's body.
	 */
	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DefaultStreamFactory.copy(in, out);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static String parts(MultipartInputStream mis) throws IOException {
		StringBuilder parts = new StringBuilder();
		for (MultipartInputStream.Entry entry = mis.getNextEntry(); entry != null; entry = mis.getNextEntry()) {
			// A missing header appends as "null", since StringBuilder prints a null value that
			// way.
			parts.append(entry.getValue("Content-Disposition")).append('=').append(readAll(entry)).append(';');
		}
		return parts.toString();
	}

	private static String fields(FormDataInputStream form) throws IOException {
		StringBuilder fields = new StringBuilder();
		for (FormDataInputStream.Entry field = form.getNextEntry(); field != null; field = form.getNextEntry()) {
			// A missing filename or content type appears as "null", which the expected strings
			// rely on.
			fields.append(field.getContentDisposition().getParameter("filename")).append(' ').append(field.getContentType()).append(' ')
					.append(field.getName()).append('=').append(field.readString()).append(';');
		}
		return fields.toString();
	}

	/**
	 * Every other entry is read through the stream.
	 */
	private static String entries(ArchiveInputStream ais) throws Exception {
		StringBuilder entries = new StringBuilder();
		int i = 0;
		for (ArchiveInputStream.Entry entry = ais.getNextEntry(); entry != null; entry = ais.getNextEntry()) {
			// Even-numbered entries are read through the entry and odd ones through the archive
			// stream, so one expected string shows that both reads give the current entry's bytes.
			entries.append(entry.getName()).append('=').append(readAll(i++ % 2 == 0 ? entry : ais)).append(';');
		}
		return entries.toString();
	}

	private static void fails(Callable<?> call) throws Exception {
		try {
			call.call();
			// fail throws an AssertionError, which this catch does not take, so a call that
			// returns normally fails the test.
			fail("IOException expected");
		} catch (IOException expected) {
		}
	}

	/**
	 * Writes each event's name, entry's Content-Disposition or body bytes to events.
	 */
	private static MultipartContentHandler recorder(StringBuilder events) {
		return (MultipartContentHandler) Proxy.newProxyInstance(MultipartContentHandler.class.getClassLoader(), new Class<?>[] {MultipartContentHandler.class},
				(proxy, method, args) -> {
					// No arguments means startDocument, endEntry or endDocument, one argument
					// means an entry start, and three arguments mean a byte range of body data.
					// The recorder concatenates byte ranges, so the chunk sizes do not show in the
					// string.
					events.append(args == null ? method.getName() + "|" : args.length == 1 ? ((MultipartStream.Entry) args[0]).getValue("Content-Disposition") + "|"
							: new String((byte[]) args[0], (Integer) args[1], (Integer) args[2], StandardCharsets.UTF_8));
					return null;
				});
	}

	/**
	 * A request double that answers getContentType and the body getter.
	 */
	private static <T> T request(Class<T> type) {
		// One body serves every call, and each call of request builds a new one, so requests in
		// one test do not drain each other.
		InputStream body = in(SAMPLE);
		ServletInputStream servletBody = new ServletInputStream() {
			@Override
			public int read() throws IOException {
				return body.read();
			}
		};
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
				(proxy, method, args) -> method.getName().equals("getContentType") ? FORM : type == ServletRequest.class ? servletBody : body));
	}

	// ---- entry headers

	@Test
	public void buildsHeadersAndCopiesThatStayIndependent() throws Exception {
		DefaultMultipartFormDataEntry entry = new DefaultMultipartFormDataEntry();
		entry.setContentDisposition("pics", "file1.txt");
		entry.setContentType(new ContentType("text/plain; charset=UTF-8"));
		entry.setDateHeader("Date", 0L);
		assertEquals("text/plain; charset=UTF-8", entry.getContentType());
		DefaultMultipartEntry merged = new DefaultMultipartEntry();
		merged.setEntry(entry);
		// The entry is copied three ways: clone, the copy constructor and setEntry on an empty
		// entry. Each copy must equal the source, and it must stop being equal once one of its
		// headers changes, which shows that copies share no header storage.
		for (DefaultMultipartEntry copy : new DefaultMultipartEntry[] {(DefaultMultipartFormDataEntry) entry.clone(), new DefaultMultipartEntry(entry), merged}) {
			assertEquals(entry, copy);
			copy.setHeader("Date", "changed");
			assertNotEquals(entry, copy);
		}
	}

	// ---- multipart streams

	@Test
	public void readsPartsThroughEntriesAndTheStream() throws Exception {
		MultipartInputStream mis = factory.createMultipartInputStream(in(SAMPLE), "AaB03x", 100);
		// The first body begins with 'v'. The next getNextEntry skips the unread rest of that
		// part.
		assertEquals('v', mis.getNextEntry().read());
		assertEquals("text/plain", mis.getNextEntry().getContentType());
		// Reading the multipart stream itself returns the current entry's body up to its
		// delimiter.
		assertEquals("a\r\n--AaB0\rx--AaB03x\n", readAll(mis));
		assertNull(mis.getNextEntry());
		mis.close();
		assertTrue(!mis.isOpen());
		assertEquals(PARTS, parts(factory.createMultipartInputStream(in(SAMPLE), new ContentType(FORM), 100)));
		// Even with no boundary parameter and an undefined limit, the same parts come out.
		assertEquals(PARTS, parts(factory.createMultipartInputStream(in(SAMPLE), new ContentType("multipart/mixed"), StreamFactory.UNDEFINED)));
	}

	@Test
	public void failsOnBadInput() throws Exception {
		// A boundary parameter is not enough, because a non-multipart type is refused.
		fails(() -> factory.createMultipartInputStream(in(SAMPLE), new ContentType("text/plain; boundary=AaB03x"), 100));
		// A limit of 30 bytes is shorter than the second part's Content-Disposition line.
		fails(() -> parts(factory.createMultipartInputStream(in(SAMPLE), "AaB03x", 30)));
		// At 150 characters the input stops just inside the second part's Content-Type header,
		// before any closing delimiter.
		fails(() -> parts(factory.createMultipartInputStream(in(SAMPLE.substring(0, 150)), "AaB03x", 100)));
		DefaultMultipartEntry entry = new DefaultMultipartEntry();
		entry.setHeader("X-Long", "a header line longer than thirty bytes");
		fails(() -> factory.createMultipartOutputStream(new ByteArrayOutputStream(), "AaB03x", 30).putNextEntry(entry));
	}

	@Test
	public void writesWhatReadsBack() throws Exception {
		// Overriding close fails the test, because finish may end the multipart but must not close
		// the target.
		ByteArrayOutputStream out = new ByteArrayOutputStream() {
			@Override
			public void close() {
				fail("finish must leave the stream open");
			}
		};
		MultipartOutputStream mos = factory.createMultipartOutputStream(out, "AaB03x", 100);
		DefaultMultipartFormDataEntry entry = new DefaultMultipartFormDataEntry();
		entry.setContentDisposition("field1");
		mos.putNextEntry(entry).write("value1".getBytes(StandardCharsets.UTF_8));
		// The same entry object is changed and put again, so each putNextEntry has to take the
		// headers it needs at once.
		entry.setContentDisposition("pics", "file1.txt");
		mos.putNextEntry(entry);
		mos.write("a\r\n--AaB0\rx--AaB03x\n".getBytes(StandardCharsets.UTF_8));
		mos.finish();
		assertEquals(PARTS, parts(factory.createMultipartInputStream(new ByteArrayInputStream(out.toByteArray()), "AaB03x", 100)));
	}

	@Test
	public void parsesBytesWrittenInAnyChunksToEvents() throws Exception {
		StringBuilder whole = new StringBuilder();
		MultipartParserOutputStream parser = factory.createMultipartParserOutputStream("AaB03x");
		// With no handler set yet, the parser reports a DefaultMultipartContentHandler as the
		// previous one.
		assertTrue(parser.setMultipartContentHandler(recorder(whole)) instanceof DefaultMultipartContentHandler);
		parser.write(SAMPLE.getBytes(StandardCharsets.UTF_8));
		parser.close();
		// The preamble and epilogue produce no events. Each entry gives its headers, then its
		// bytes, then endEntry.
		assertEquals("startDocument|form-data; name=field1|value1endEntry|form-data; name=pics; filename=file1.txt|a\r\n--AaB0\rx--AaB03x\nendEntry|endDocument|",
				whole.toString());
		StringBuilder bytewise = new StringBuilder();
		parser = factory.createMultipartParserOutputStream(recorder(bytewise), "AaB03x".getBytes(StandardCharsets.UTF_8));
		for (byte b : SAMPLE.getBytes(StandardCharsets.UTF_8)) {
			// Writing one byte at a time splits the delimiters across calls, and the events must
			// still match the single-write run.
			parser.write(b);
		}
		parser.close();
		assertEquals(whole.toString(), bytewise.toString());
	}

	@Test
	public void turnsEventsToBytesAndBack() throws Exception {
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		// A content handler writes the parser's events back out as multipart bytes with the new
		// boundary "xyz", so the copy carries the same parts under a different delimiter.
		MultipartParserOutputStream parser = factory.createMultipartParserOutputStream(factory.createMultipartContentHandler(copy, "xyz", 100), "AaB03x");
		parser.write(SAMPLE.getBytes(StandardCharsets.UTF_8));
		parser.close();
		assertEquals(PARTS, parts(factory.createMultipartInputStream(new ByteArrayInputStream(copy.toByteArray()), "xyz", 100)));
		StringBuilder first = new StringBuilder();
		StringBuilder second = new StringBuilder();
		MultipartContentHandler handler = recorder(first);
		MultipartParserMultipartOutputStream events = factory.createMultipartOutputStream(handler);
		events.putNextEntry(new DefaultMultipartEntry()).write('1');
		// Swapping handlers returns the old one. Later events, including endEntry for the entry
		// still open, go to the new one.
		assertSame(handler, events.setMultipartContentHandler(recorder(second)));
		events.putNextEntry(new DefaultMultipartEntry()).write('2');
		events.finish();
		// An entry without Content-Disposition records as "null". The first entry's endEntry is
		// sent only when the next entry is put.
		assertEquals("startDocument|null|1", first.toString());
		assertEquals("endEntry|null|2endEntry|endDocument|", second.toString());
	}

	@Test
	public void makesRandomBoundariesThatFit() throws Exception {
		String boundary = factory.createMultipartBoundary(StreamFactory.UNDEFINED);
		// The undefined limit gives 70 lowercase letters and digits, the longest boundary MIME
		// allows. A second call must give a different boundary.
		assertTrue(boundary.matches("[0-9a-z]{70}"));
		assertNotEquals(boundary, factory.createMultipartBoundary(StreamFactory.UNDEFINED));
		// A limit of 20 gives a 16-character boundary, and a limit of 4 is refused.
		assertEquals(16, factory.createMultipartBoundary(20).length());
		fails(() -> factory.createMultipartBoundary(4));
	}

	// ---- form data

	@Test
	public void readsFieldsDecodedWithThePartsCharsetElseTheCharsetFieldElseTheForms() throws Exception {
		// \u00e9 in ISO-8859-1, then in UTF-8 (two bytes), then in ISO-8859-1
		String body = "--AaB03x\r\nContent-Disposition: form-data; name=a\r\n\r\n\u00e9\r\n--AaB03x\r\nContent-Disposition: form-data; name=_charset_\r\n\r\nUTF-8\r\n"
				+ "--AaB03x\r\nContent-Disposition: form-data; name=b\r\n\r\n\u00c3\u00a9\r\n--AaB03x\r\nContent-Disposition: form-data; name=c\r\n"
				+ "Content-Type: text/plain; charset=ISO-8859-1\r\n\r\n\u00e9\r\n--AaB03x--";
		FormDataInputStream form = factory.createFormDataInputStream(new ByteArrayInputStream(body.getBytes(StandardCharsets.ISO_8859_1)), new ContentType(FORM + "; charset=ISO-8859-1"), 100);
		assertEquals("a", form.getNextEntry().getName());
		StringWriter out = new StringWriter();
		// read returns the number of characters written, and é is one character.
		assertEquals(1, form.read(out));
		assertEquals("\u00e9", out.toString());
		// Field a was already read, so the listing starts at _charset_. Field b's two bytes decode
		// as UTF-8 because of that field, and c decodes with its own charset parameter.
		assertEquals("null null _charset_=UTF-8;null null b=\u00e9;null text/plain; charset=ISO-8859-1 c=\u00e9;", fields(form));
	}

	@Test
	public void writesFieldsAndFilesThatReadBack() throws Exception {
		File file = File.createTempFile("upload", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), "file".getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FormDataOutputStream form = factory.createFormDataOutputStream(out, "AaB03x", 100);
		form.writeParameter("a", "\u00e9");
		// writeCharset emits a _charset_ field, and the reader uses that field to decode b from
		// ISO-8859-1 even though the form type below names no charset.
		form.writeCharset("ISO-8859-1");
		form.writeParameter("b", "\u00e9");
		form.writeFile("f", file);
		form.writeFile("g", "g.bin", in("stream"));
		form.close();
		// A file part carries its filename and a content type: text/plain for the .txt file, and
		// application/octet-stream for the named stream.
		assertEquals("null null a=\u00e9;null null _charset_=ISO-8859-1;null null b=\u00e9;" + file.getName()
				+ " text/plain f=file;g.bin application/octet-stream g=stream;",
				fields(factory.createFormDataInputStream(new ByteArrayInputStream(out.toByteArray()), new ContentType(FORM), 100)));
	}

	@Test
	public void readsServletAndPortletRequests() throws Exception {
		assertEquals("field1", factory.createFormDataInputStream(request(ServletRequest.class), 100).getNextEntry().getName());
		// The ActionRequest double hands over its body as a plain InputStream rather than a
		// ServletInputStream.
		assertEquals(PARTS, parts(factory.createMultipartInputStream(request(ActionRequest.class), 100)));
		DataSource ds = factory.createDataSource(request(ActionRequest.class), "upload");
		assertEquals("upload", ds.getName());
		assertEquals(PARTS, parts(factory.createMultipartInputStream(ds, 100)));
		// The request-backed data source only reads, so asking for an output stream throws
		// IOException.
		fails(() -> ds.getOutputStream());
	}

	// ---- archives

	@Test
	public void readsZipEntries() throws Exception {
		File file = File.createTempFile("archive", ".zip");
		file.deleteOnExit();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file))) {
			// Each zip entry holds its own name as content, so the expected strings repeat the
			// names.
			for (String name : new String[] {"a/one.txt", "two.txt"}) {
				zos.putNextEntry(new ZipEntry(name));
				zos.write(name.getBytes(StandardCharsets.UTF_8));
			}
		}
		ArchiveInputStream ais = factory.createArchiveInputStream(file);
		ArchiveInputStream.Entry skipped = ais.getNextEntry();
		assertEquals('a', skipped.read());
		skipped.close();
		// Closing an entry leaves the archive stream at that entry's end rather than moving on, so
		// the stream reads -1 until getNextEntry.
		assertEquals(-1, ais.read());
		assertEquals("two.txt=two.txt;", entries(ais));
		assertEquals("a/one.txt=a/one.txt;two.txt=two.txt;",
				entries(factory.createArchiveInputStream(Files.newInputStream(file.toPath()), new ContentType("application/zip"), 100)));
	}

	@Test
	public void readsPartsAsEntriesNamedByFilenameElseNameAndNestedByContentType() throws Exception {
		// Parts become entries named by their filename, or by their field name when they have no
		// filename.
		assertEquals("field1=value1;file1.txt=a\r\n--AaB0\rx--AaB03x\n;", entries(factory.createArchiveInputStream(in(SAMPLE), "AaB03x", 100)));
		// Under a form-data outer type, the nested multipart/mixed field is expanded into its
		// files.
		assertEquals("field1=value1;a.txt=A;b.txt=B;", entries(factory.createArchiveInputStream(in(NESTED), new ContentType(FORM), 100)));
		// Under a multipart/mixed outer type, the files part stays one entry whose body is the raw
		// nested multipart.
		assertTrue(entries(factory.createArchiveInputStream(in(NESTED), new ContentType("multipart/mixed; boundary=AaB03x"), 100)).startsWith("field1=value1;files=--BbC04y"));
	}

	// ---- JavaMail

	@Test
	public void bridgesToMimeMultipartAndBack() throws Exception {
		MimeMultipart multipart = factory.createMimeMultipart(factory.createMultipartInputStream(in(SAMPLE), "AaB03x", 100));
		// A plain multipart stream becomes a multipart/mixed MimeMultipart.
		assertTrue(multipart.getContentType().startsWith("multipart/mixed"));
		assertEquals(PARTS, parts(factory.createMultipartInputStream(multipart)));
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		multipart.writeTo(written);
		// The written bytes parse again only with the MimeMultipart's own content type, which
		// carries its boundary.
		assertEquals(PARTS, parts(factory.createMultipartInputStream(new ByteArrayInputStream(written.toByteArray()), new ContentType(multipart.getContentType()), 100)));
		// A form-data stream keeps its subtype in the MimeMultipart.
		assertTrue(factory.createMimeMultipart(factory.createFormDataInputStream(in(SAMPLE), new ContentType(FORM), 100)).getContentType().startsWith("multipart/form-data"));
	}

}
