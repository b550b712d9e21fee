/*
 * Abstract byte sink for multipart data that works with a MultipartContentHandler set through
 * setMultipartContentHandler.
 */
package com.ibm.portal.resolver.streams;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

public abstract class MultipartParserOutputStream extends OutputStream implements Closeable {


	public abstract MultipartContentHandler setMultipartContentHandler(MultipartContentHandler eventhandler);


	/**
	 * Flushes and closes the Multipart.
	 */
	@Override
	public abstract void close() throws IOException;


}
