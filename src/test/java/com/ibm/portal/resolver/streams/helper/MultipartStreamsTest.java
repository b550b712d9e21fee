package com.ibm.portal.resolver.streams.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.portal.resolver.streams.MultipartContentHandler;
import com.ibm.portal.resolver.streams.MultipartInputStream;
import com.ibm.portal.resolver.streams.MultipartOutputStream;
import com.ibm.portal.resolver.streams.MultipartParserMultipartOutputStream;
import com.ibm.portal.resolver.streams.MultipartParserOutputStream;
import com.ibm.portal.resolver.streams.MultipartStream;
import com.ibm.portal.resolver.streams.StreamFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.mail.internet.ContentType;

import org.junit.Test;

public class MultipartStreamsTest {


	/**
	 * The sample of MultipartStream's Javadoc, with a body that holds CR, LF, dashes and text
	 * that begins like the boundary.
	 */
	static final String SAMPLE = "preamble\r\n--AaB03x\r\n"
			+ "Content-Disposition: form-data; name=\"field1\"\r\n\r\nvalue1\r\n--AaB03x\r\n"
			+ "Content-Disposition: form-data; name=\"pics\"; filename=\"file1.txt\"\r\nContent-type: text/plain\r\n\r\n"
			+ "a\r\n--AaB0\rx--AaB03x\n\r\n--AaB03x--\r\nepilogue";

	static final String SAMPLE_PARTS = "form-data; name=\"field1\"=value1;form-data; name=\"pics\"; filename=\"file1.txt\"=a\r\n--AaB0\rx--AaB03x\n;";

	private final StreamFactory factory = new DefaultStreamFactory();


	static InputStream in(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}


	static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1; c = in.read()) {
			out.write(c);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}


	/**
	 * Each part as its Content-Disposition, '=', its body and ';'.
	 */
	static String parts(MultipartInputStream mis) throws IOException {
		StringBuilder parts = new StringBuilder();
		for (MultipartInputStream.Entry entry = mis.getNextEntry(); entry != null; entry = mis.getNextEntry()) {
			parts.append(entry.getValue("Content-Disposition")).append('=').append(readAll(entry)).append(';');
		}
		return parts.toString();
	}


	/**
	 * Writes the events it receives as text.
	 */
	static class Recorder extends DefaultMultipartContentHandler {

		final StringBuilder events = new StringBuilder();

		@Override
		public void startDocument() {
			events.append("<doc>");
		}

		@Override
		public void startEntry(MultipartStream.Entry entry) {
			events.append("<").append(entry.getValue("Content-Disposition")).append(">");
		}

		@Override
		public void write(byte[] buf, int offset, int length) {
			events.append(new String(buf, offset, length, StandardCharsets.UTF_8));
		}

		@Override
		public void endEntry() {
			events.append("</>");
		}

		@Override
		public void endDocument() {
			events.append("</doc>");
		}

	}


	// ---- 1. reading

	@Test
	public void readsPartsThroughEntriesAndTheStream() throws Exception {
		MultipartInputStream mis = factory.createMultipartInputStream(in(SAMPLE), "AaB03x", 100);
		MultipartInputStream.Entry field = mis.getNextEntry();
		assertEquals("form-data; name=\"field1\"", field.getValue("Content-Disposition"));
		assertEquals('v', field.read());
		MultipartInputStream.Entry pics = mis.getNextEntry();
		assertEquals("text/plain", pics.getValue("Content-type"));
		assertEquals("a\r\n--AaB0\rx--AaB03x\n", readAll(mis));
		assertNull(mis.getNextEntry());
		assertTrue(mis.isOpen());
		mis.close();
		assertTrue(!mis.isOpen());
	}


	@Test
	public void takesTheBoundaryFromTheContentTypeOrTheStream() throws Exception {
		assertEquals(SAMPLE_PARTS, parts(factory.createMultipartInputStream(in(SAMPLE), new ContentType("multipart/form-data; boundary=AaB03x"), 100)));
		assertEquals(SAMPLE_PARTS, parts(factory.createMultipartInputStream(in(SAMPLE), new ContentType("multipart/form-data"), StreamFactory.UNDEFINED)));
	}


	@Test
	public void readingFailsOnBadInput() throws Exception {
		try {
			factory.createMultipartInputStream(in(SAMPLE), new ContentType("text/plain; boundary=AaB03x"), 100);
			fail("not multipart");
		} catch (IOException expected) {
		}
		try {
			parts(factory.createMultipartInputStream(in(SAMPLE), "AaB03x", 30));
			fail("header line too long");
		} catch (IOException expected) {
		}
		try {
			parts(factory.createMultipartInputStream(in(SAMPLE.substring(0, 150)), "AaB03x", 100));
			fail("no closing delimiter");
		} catch (IOException expected) {
		}
	}


	// ---- 2. writing

	@Test
	public void writesWhatReadsBack() throws Exception {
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
		entry.setContentDisposition("pics", "file1.txt");
		mos.putNextEntry(entry);
		mos.write("a\r\n--AaB0\rx--AaB03x\n".getBytes(StandardCharsets.UTF_8));
		mos.finish();
		assertEquals(SAMPLE_PARTS.replace("\"field1\"", "field1").replace("\"pics\"", "pics").replace("\"file1.txt\"", "file1.txt"),
				parts(factory.createMultipartInputStream(new ByteArrayInputStream(out.toByteArray()), "AaB03x", 100)));
		try {
			entry.setHeader("X-Long", "a header line longer than the limit of this stream, which is a hundred bytes and not more than that");
			mos.putNextEntry(entry);
			fail("header line too long");
		} catch (IOException expected) {
		}
	}


	// ---- 3. handler events

	@Test
	public void parsesBytesWrittenInAnyChunksToEvents() throws Exception {
		Recorder whole = new Recorder();
		MultipartParserOutputStream parser = factory.createMultipartParserOutputStream(SAMPLE.substring(12, 18));
		assertTrue(parser.setMultipartContentHandler(whole) instanceof DefaultMultipartContentHandler);
		parser.write(SAMPLE.getBytes(StandardCharsets.UTF_8));
		parser.close();
		assertEquals("<doc><form-data; name=\"field1\">value1</><form-data; name=\"pics\"; filename=\"file1.txt\">a\r\n--AaB0\rx--AaB03x\n</></doc>", whole.events.toString());

		Recorder bytewise = new Recorder();
		parser = factory.createMultipartParserOutputStream(bytewise, "AaB03x".getBytes(StandardCharsets.UTF_8));
		for (byte b : SAMPLE.getBytes(StandardCharsets.UTF_8)) {
			parser.write(b);
		}
		parser.close();
		assertEquals(whole.events.toString(), bytewise.events.toString());
	}


	// ---- 4. events to bytes and back

	@Test
	public void copiesThroughAContentHandler() throws Exception {
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		MultipartParserOutputStream parser = factory.createMultipartParserOutputStream(factory.createMultipartContentHandler(copy, "xyz", 100), "AaB03x");
		parser.write(SAMPLE.getBytes(StandardCharsets.UTF_8));
		parser.close();
		assertEquals(SAMPLE_PARTS, parts(factory.createMultipartInputStream(new ByteArrayInputStream(copy.toByteArray()), "xyz", 100)));

		Recorder first = new Recorder();
		Recorder second = new Recorder();
		MultipartParserMultipartOutputStream events = factory.createMultipartOutputStream(first);
		DefaultMultipartFormDataEntry entry = new DefaultMultipartFormDataEntry();
		entry.setContentDisposition("a");
		events.putNextEntry(entry).write('1');
		assertSame(first, events.setMultipartContentHandler(second));
		events.putNextEntry(entry).write('2');
		events.finish();
		assertEquals("<doc><form-data; name=a>1", first.events.toString());
		assertEquals("</><form-data; name=a>2</></doc>", second.events.toString());
	}


	// ---- 5. boundaries

	@Test
	public void makesRandomBoundariesThatFit() throws Exception {
		String boundary = factory.createMultipartBoundary(StreamFactory.UNDEFINED);
		assertTrue(boundary.matches("[0-9A-Za-z]{70}"));
		assertNotEquals(boundary, factory.createMultipartBoundary(StreamFactory.UNDEFINED));
		assertEquals(16, factory.createMultipartBoundary(20).length());
		try {
			factory.createMultipartBoundary(4);
			fail("no boundary fits");
		} catch (IOException expected) {
		}
	}


}
