package com.ibm.portal.resolver.streams;

import com.ibm.portal.IterableListModel;
import com.ibm.portal.MetaData;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.Channel;
import java.util.Iterator;
import java.util.Map;

/**
 * A multipart/form-data transferred via HTTP consists of a series of parts, each containing a form field.
 * <pre>
 * The multipart/form-data Content-Type includes a boundary parameter.
 * The boundary parameter specifies the boundary that encapsulates each part of the multipart entity body.
 * Each part has a Content-Disposition header field containing the field name for the part.
 * Parts with filenames typically also include a Content-Type header field.
 * </pre>
 *<pre>
 *A sample request with two parts may look like this:
 *
 *POST / HTTP/1.1
 *Host: www.example.org
 *Content-Type: multipart/form-data; boundary=AaB03x
 *Content-Length: 104536
 *
 *--AaB03x
 *Content-Disposition: form-data; name="field1"
 *
 *value1
 *--AaB03x
 *Content-Disposition: form-data; name="pics"; filename="file1.txt"
 *Content-type: text/plain
 *
 *... contents of file1.txt ...
 *--AaB03x--
 *</pre>
 */
public interface MultipartStream extends Channel, Closeable {


	/**
	 * Default multipart content type; form data uses multipart/form-data instead.
	 */
	public static final String CONTENT_TYPE_MULTIPART = "multipart/mixed";

	/**
	 * Deprecated here; FormDataInputStream declares the same value.
	 */
	@Deprecated
	public static final String CONTENT_TYPE_FORM_DATA = "multipart/form-data";


	/**
	 * The key of the MIME boundary parameter
	 * -><b>{@value}</b>
	 */
	public static final String KEY_MIME_BOUNDARY = "boundary";


	/**
	 * -><b>{@value}</b>
	 */
	public static final String VALUE_MULTIPART = "multipart";


	/**
	 * Same value as FormDataInputStream.VALUE_FORM_DATA, which replaces it.
	 */
	@Deprecated
	public static final String VALUE_FORM_DATA = "form-data";



	/**
	 * The (original) filename possible given by the sender.
	 * -><b>{@value}</b>
	 */
	public static final String KEY_FILENAME = "filename";

	/**
	 * The name of each entry as used within html forms.
	 */
	public static final String KEY_NAME = "name";

	/**
	 * Header carrying the part name and optional filename, as in the sample above.
	 */
	public static final String KEY_CONTENT_DISPOSITION = "Content-Disposition";


	/**
	 * Closes only the current entry, not the whole stream.
	 */
	void closeEntry() throws IOException;


	/**
	 * Headers of one part, exposed both as lookup by key and as iterable key/value pairs.
	 */
	public static interface Entry extends MetaData<String, Map.Entry<String,String>>, IterableListModel<Map.Entry<String,String>> {

		/**
		 * Retrieves an Iterator<Map.Entry<String, String>> that holds all header key value pairs.
		 *
		 * @return An Iterator<Map.Entry<String, String>> containing zero or more header data entries.
		 */
		Iterator<Map.Entry<String,String>> iterator();


		/**
		 * Gets the content type of this entry.
		 * @return the content type as string
		 */
		String getContentType();


		/**
		 * Header names of this entry, one per key.
		 */
		public IterableListModel<String> getNames();


	}



}
