package com.ibm.portal.resolver.streams.helper;

import com.ibm.portal.resolver.streams.FormDataInputStream;
import com.ibm.portal.resolver.streams.MultipartStream;

import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ParseException;

/**
 * Multipart entry with helpers for the form data Content-Disposition header.
 */
public class DefaultMultipartFormDataEntry extends DefaultMultipartEntry {


	/**
	 * HTTP header name of the content disposition.
	 * -><b>{@value}</b>
	 */
	public static final String HTTP_CONTENT_DISPOSITION_HEADER = "Content-Disposition";
	


	// --------------------------------------------------------------------------------- Constructor

	public DefaultMultipartFormDataEntry() {
	}


	
	// ------------------------------------------------------------------------------------ methods
	
	
	/** Copies into a form data entry. */
	@Override
	public DefaultMultipartFormDataEntry clone() {
		DefaultMultipartFormDataEntry copy = new DefaultMultipartFormDataEntry();
		copy.setEntry(this);
		return copy;
	}
	
	public void setContentDisposition(ContentDisposition contentDisposition){
		assert contentDisposition != null : "ContentDisposition contentDisposition must not be null";
		
		// Replaces any earlier Content-Disposition header; JavaMail renders it, e.g. name field1
		// gives form-data; name=field1.
		setHeader(HTTP_CONTENT_DISPOSITION_HEADER, contentDisposition.toString());
	}
	

	/**
	 * Sets a Content-Disposition header value of type 'form-data' with a name attribute value.
	 * @param name Name attribute value of the Content-Disposition header
	 * @throws ParseException 
	 */
	public void setContentDisposition(String name) throws ParseException {
		// Rewrites the whole header, so a filename set earlier is dropped.
		ContentDisposition disposition = new ContentDisposition(FormDataInputStream.VALUE_FORM_DATA);
		disposition.setParameter(FormDataInputStream.KEY_NAME, name);
		setContentDisposition(disposition);		
	}
	

	/**
	 * Sets a Content-Disposition header value of type 'form-data' with a 'name' and 'filename' attribute.
	 * @param name Name attribute value of the Content-Disposition header
	 * @param filename Filename attribute value of the Content-Disposition header
	 * @throws ParseException 
	 */
	public void setContentDisposition(String name, String filename) throws ParseException {
		
		// Both parameters go into one header value, as in the pics part of the MultipartStream
		// sample.
		ContentDisposition disposition = new ContentDisposition(FormDataInputStream.VALUE_FORM_DATA);
		disposition.setParameter(FormDataInputStream.KEY_NAME, name);
		disposition.setParameter(MultipartStream.KEY_FILENAME, filename);

		setContentDisposition(disposition);		
	}
	
	
	
}
