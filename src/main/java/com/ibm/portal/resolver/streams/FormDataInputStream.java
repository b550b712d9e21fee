package com.ibm.portal.resolver.streams;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;

import javax.mail.internet.ContentDisposition;

/**
 *
 * HTML form data Input Stream
 *
 * The FormDataInputStream can be used to read named parameters and file parameter that was uploaded by an HTML form.
 *
 */
public abstract class FormDataInputStream extends MultipartInputStream {


	/**
	 * Form field name that browsers fill with the charset used to encode the submitted form.
	 */
	public static final String KEY_CHARSET = "_charset_";


	/**
	 * Same values as the deprecated constants in MultipartStream, which point here instead.
	 */
	public static final String CONTENT_TYPE_FORM_DATA = "multipart/form-data";
	public static final String VALUE_FORM_DATA = "form-data";


	/**
	 * Narrows the return type so callers get form data entries without a cast.
	 */
	@Override
	public abstract Entry getNextEntry() throws IOException;


	/**
	 * Deprecated by {@link #getNextEntry()}.
	 */
	@Deprecated
	public abstract String readString() throws IOException;


	/**
	 * Deprecated by {@link Entry#read(Writer)}.
	 */
	@Deprecated
	public abstract int read(Writer out) throws IOException;



	public abstract static class Entry extends MultipartInputStream.Entry {


		public abstract ContentDisposition getContentDisposition();

		public abstract String getName();

		public abstract Charset getCharset();


		public abstract String readString() throws IOException;

		public abstract int read(Writer out) throws IOException;


	}



}
