package com.ibm.portal.resolver.streams;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channel;

/**
 * This stream reads ZIP, JAR and other archive files.
 * The usage of this stream is like {@link java.util.zip.ZipInputStream}.
 */
public abstract class ArchiveInputStream extends InputStream implements ArchiveStream {
	

	
	
	
	/**
	 * Get the next entry for reading.
	 * If an entry is requested before the current entry has been completely read, then the current entry is closed and positioned at the next entry.
	 * 
	 * @return the next entry, or null if there are no more entries
	 * @throws IOException when an I/O or other error occurs
	 */
	public abstract Entry getNextEntry() throws IOException;	
	
	
	
	/**
	 * A single entry of an archive, readable like an {@link InputStream}.
	 */
	public static abstract class Entry extends InputStream implements ArchiveStream.Entry, Channel {
		
		
		
		/**
		 * Close the entry's data stream and repositions this ArchiveInputStream at the beginning of the next entry data.
		 * 
		 * @see InputStream#close()
		 */
		@Override
		public abstract void close() throws IOException;
		
		
		
	}
	
	
	
}
