/*
 * Keeps the headers of one multipart part in a HashMap keyed by exact header name. Setters replace
 * any earlier value under the same key, and the getters read from that map. The names view and the
 * iterator read the same map at call time, so later changes show through them. Equality, hash code
 * and copies depend only on the map.
 */
package com.ibm.portal.resolver.streams.helper;

import com.ibm.portal.IterableListModel;
import com.ibm.portal.resolver.streams.MultipartStream;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.mail.Header;
import javax.mail.internet.MailDateFormat;

import javax.mail.internet.ContentType;

/**
 * The {@link DefaultMultipartEntry} is designed to be used as a utility class holding the headers of a multipart entry.
 * 
 */
public class DefaultMultipartEntry implements MultipartStream.Entry, Cloneable {


	/**
	 * HTTP header name of the content type.
	 */
	public static final String HTTP_CONTENT_TYPE_HEADER = "Content-Type";

	
	// -------------------------------------------------- HTTP Transfer encoding
	
	public static final String HTTP_TRANSFER_ENCODING_HEADER = "Content-Transfer-Encoding";	
	/**
	 * These values are meant for setTransferEncoding, which stores any string it is given without
	 * checking it against them.
	 */
	public static final String HTTP_TRANSFER_ENCODING_BASE64 = "base64";
	public static final String HTTP_TRANSFER_ENCODING_UUENCODE = "uuencode";
	public static final String HTTP_TRANSFER_ENCODING_QUOTED_PRINTABLE = "quoted-printable";
	public static final String HTTP_TRANSFER_ENCODING_BINARY = "binary";
	
	
	/**
	 * Formatter for date header values; not thread-safe, so every use is synchronized on it.
	 */
	private static final DateFormat HTTP_DATE_FMT = new MailDateFormat();
	


	// ------------------------------------------------------------- attributes
	
	private final Map<String,String> headers;
	

	private final IterableListModel<String> names;
	
	
	
	// ----------------------------------------------------------------- init
	

	public DefaultMultipartEntry() {
		headers = new HashMap<String,String>();
		names = new NameListModel();
	}
	
	
	/**
	 * The copy gets its own map and its own names view, so later edits to either entry leave the
	 * other unchanged.
	 */
	private DefaultMultipartEntry(final DefaultMultipartEntry entry) {
		assert entry != null : "DefaultMultipartEntry entry must not be null";
		
		headers = new HashMap<String,String>();
		names = new NameListModel();
		headers.putAll(entry.headers); // clone
	}
	

	public DefaultMultipartEntry(MultipartStream.Entry entry) {
		assert entry != null : "Entry entry must not be null";
		
		headers = new HashMap<String,String>();
		names = new NameListModel(); 
		// Copies each header name and its value once at construction, so later changes to the
		// source entry are not seen here.
		for (String name : entry.getNames()) {
			headers.put(name, entry.getValue(name));
		}
	}

	
	
	

	// -------------------------------------------------------------- methods
	
	
	public void clear() {
		headers.clear();
	}

	
	@Override
	public DefaultMultipartEntry clone() throws CloneNotSupportedException {
		// Uses the copy constructor rather than Object.clone, so the new entry does not share this
		// entry's map.
		return new DefaultMultipartEntry(this);
	}

	
	/**
	 * The lookup is case-sensitive: once Content-Type is set, containsHeader("content-type") still
	 * returns false.
	 */
	public boolean containsHeader(String name) {
		// Note: If headers should be case in-sensitive
		// then all String constants & parameters should be in lower case
		// with header.toLowerCase()		
		return headers.containsKey(name);
	}
	
	
	
	@Override
	public boolean equals(Object obj) {
		if (obj==this) {
			return true;
		} else if (obj instanceof DefaultMultipartEntry) {
			// Entries holding the same header pairs are equal whatever order the headers were set
			// in, which fits hashCode because it also uses only the map.
			return headers.equals(((DefaultMultipartEntry)obj).headers);
		}
		return false;
	}

	
	@Override
	public String getContentType(){
		// Returns null when no Content-Type header has been set, for example on a new or cleared
		// entry.
		return headers.get(HTTP_CONTENT_TYPE_HEADER);
	}
	
	
	
	/**
	 * Returns the live map, so puts or removes made through it change this entry directly and skip
	 * the setters' asserts.
	 */
	public Map<String,String> getHeaders() {
		return headers;
	}
	
	
	@Override
	public IterableListModel<String> getNames() {
		return names;
	}
	
	
	@Override
	public String getValue(String key) {
		return headers.get(key);		
	}
	

	@Override
	public int hashCode() {
		return headers.hashCode();
	}



	@Override
	public Iterator<Map.Entry<String, String>> iterator() {
		// The iteration order comes from the HashMap and is not defined, and removing through this
		// iterator removes the header from the entry.
		return headers.entrySet().iterator();
	}
	


	/**
	 * Sets the Content-Type header from the given content type.
	 * @param contentType
	 */
	public void setContentType(ContentType contentType) {
		assert contentType != null : "ContentType contentType must not be null";
		// Stores the string form of the ContentType, for example multipart/form-data;
		// boundary=AaB03x.
		setContentType(contentType.toString());
	}


	
	/**
	 * Sets the Content-Type header.
	 * 
	 * @param contentType
	 */
	public void setContentType(String contentType) {
		assert contentType != null : "String contentType must not be null";
		headers.put(HTTP_CONTENT_TYPE_HEADER, contentType);		
	}
	
	
	public void setDateHeader(String key , Date date) {
		assert key != null : "String key must not be null";
		assert date != null : "Date date must not be null";
		
		String value;
		// DateFormat keeps internal state while it formats, so the lock on the shared static
		// formatter makes threads use it one at a time.
		synchronized(HTTP_DATE_FMT) {
			value = HTTP_DATE_FMT.format(date);
		}
		setHeader(key, value);
	}
	
	
	public void setDateHeader(String key , long date) {
				
		setDateHeader(key, new Date(date));
	}
	
	
	public void setEntry(MultipartStream.Entry entry) {
		assert entry != null : "Entry entry must not be null";
		
		// Merges rather than replaces: headers from the source overwrite headers of the same name
		// here, and headers that exist only here stay.
		for (Iterator<java.util.Map.Entry<String, String>> iterator = entry.iterator(); iterator.hasNext();) {
			java.util.Map.Entry<String, String> header = iterator.next();
			setHeader(header.getKey(), header.getValue());
		}	
	}

	
	public void setHeader(Header header) {
		assert header != null : "Header header must not be null";
		
		headers.put(header.getName(), header.getValue());
	}

	public void setHeader(String key , String value) {
		// These checks run only when the JVM has assertions enabled.
		assert key != null : "String key must not be null";
		assert value != null : "String value must not be null";
		
		headers.put(key, value);
	}
	
	
	public void setIntHeader(String key , int value) {
		assert key != null : "String key must not be null";
		
		// Stores the decimal text, so 42 becomes "42" and -1 becomes "-1".
		headers.put(key, Integer.toString(value));
	}
	
	
	public void setTransferEncoding(String encoding) {
		assert encoding != null : "String encoding must not be null";
		
		headers.put(HTTP_TRANSFER_ENCODING_HEADER, encoding);
	}

	
	
	// -------------------------------------------------------- inner classes


	/*
	 * Live view of the header names.
	 */
	private class NameListModel implements IterableListModel<String> {

		@Override
		public Iterator<String> iterator() {
			// Reads keySet on every call, so names added after getNames was called still appear.
			return headers.keySet().iterator();
		}
		
	}

	
}
