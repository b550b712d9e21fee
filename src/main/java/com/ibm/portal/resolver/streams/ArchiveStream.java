package com.ibm.portal.resolver.streams;

/**
 * A stream of named archive entries, like {@link java.util.zip.ZipInputStream}.
 */
public interface ArchiveStream {

	/**
	 * One entry of an archive.
	 */
	public static interface Entry {

		/**
		 * The entry's path in the archive, as {@link java.util.zip.ZipEntry#getName()}.
		 */
		String getName();

	}

}
