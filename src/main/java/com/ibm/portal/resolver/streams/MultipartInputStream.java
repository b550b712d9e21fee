package com.ibm.portal.resolver.streams;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channel;

/**
 * Reads a MIME multipart stream entry by entry.
 */
public abstract class MultipartInputStream extends InputStream implements MultipartStream {


	/**
	 * Subclasses narrow the return type to their own Entry, as FormDataInputStream does.
	 */
	public abstract Entry getNextEntry() throws IOException;


	/**
	 * A single part of a multipart stream, readable like an {@link InputStream}.
	 */
	public static abstract class Entry extends InputStream implements MultipartStream.Entry, Channel {


		/**
		 * Only closes this entry and not the parent.
		 *
		 * @see InputStream#close()
		 */
		@Override
		public abstract void close() throws IOException;


	}


}
