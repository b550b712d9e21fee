/*
 * Multipart output stream that takes a replaceable MultipartContentHandler through an abstract
 * setter.
 */
package com.ibm.portal.resolver.streams;

public abstract class MultipartParserMultipartOutputStream extends MultipartOutputStream {


	public abstract MultipartContentHandler setMultipartContentHandler(MultipartContentHandler handler);


}
