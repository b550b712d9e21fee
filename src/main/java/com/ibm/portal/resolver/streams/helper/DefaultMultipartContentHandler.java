/*
 * MultipartContentHandler whose five callbacks all return without doing anything, so a subclass
 * overrides only the ones it needs, for example just write to collect the bytes of each part.
 */
package com.ibm.portal.resolver.streams.helper;

import com.ibm.portal.resolver.streams.MultipartContentHandler;
import com.ibm.portal.resolver.streams.MultipartStream;

import java.io.IOException;

/**
 * Handler whose callbacks do nothing; subclasses override the ones they need.
 */
public class DefaultMultipartContentHandler implements MultipartContentHandler {


	@Override
	public void startDocument() throws IOException {
		
	}


	@Override
	public void startEntry(MultipartStream.Entry entry) throws IOException {
		
	}


	/**
	 * Bytes passed here are dropped unless a subclass overrides this method.
	 */
	@Override
	public void write(byte[] buf, int offset, int length) throws IOException {
		
	}


	@Override
	public void endEntry() throws IOException {

	}


	@Override
	public void endDocument() throws IOException {
		
	}

	
	
}
