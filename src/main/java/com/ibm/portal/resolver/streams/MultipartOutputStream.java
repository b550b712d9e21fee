package com.ibm.portal.resolver.streams;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This output stream writes a MIME multipart stream of data.
 *
 */
public abstract class MultipartOutputStream extends OutputStream implements MultipartStream {


	/**
	 * Entry here is MultipartStream.Entry; its headers describe the part whose body goes to the
	 * returned stream.
	 */
	public abstract OutputStream putNextEntry(Entry entry) throws IOException;


	/**
	 * Finishes writing the contents of the MultipartOutputStream without closing the underlying stream.
	 *
	 * @see #close()
	 */
	public abstract void finish() throws IOException;


}
