package com.ibm.portal.resolver.streams;

import java.io.IOException;

/**
 * Receives the parts of a multipart stream as events, in the order
 * startDocument, then for each part startEntry, write, endEntry, and endDocument.
 */
public interface MultipartContentHandler {

	void startDocument() throws IOException;

	/**
	 * A part begins; entry holds its headers.
	 */
	void startEntry(MultipartStream.Entry entry) throws IOException;

	/**
	 * Body bytes of the current part: length bytes of buf from offset.
	 */
	void write(byte[] buf, int offset, int length) throws IOException;

	void endEntry() throws IOException;

	void endDocument() throws IOException;

}
