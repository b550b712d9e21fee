/*
 * Abstract form-data writer on top of MultipartOutputStream: implementations supply charset
 * handling and the ways to write named text parameters and file parts.
 */
package com.ibm.portal.resolver.streams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Writes named parameters and files as HTML form data.
 */
public abstract class FormDataOutputStream extends MultipartOutputStream {


	public abstract Charset getCharset();


	public abstract void writeCharset(Charset charset) throws IOException;


	public abstract void writeCharset(String charsetName) throws IOException;


	public abstract void writeParameter(String name, String value) throws IOException;


	public abstract void writeFile(String name, File file) throws IOException;


	public abstract void writeFile(String name, String filename, InputStream is) throws IOException;


	/**
	 * Gives a stream for the body of a file part instead of taking a File or InputStream to copy
	 * from.
	 */
	public abstract OutputStream putNextFile(String name, String filename) throws IOException;


}
