package com.ibm.portal.resolver.streams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipInputStream;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMultipart;
import javax.portlet.ActionRequest;
import javax.servlet.ServletRequest;

/**
 * The {@link StreamFactory} creates the multipart and form data streams.
 * 
 * 
 * <br>
 * 	<u>Example extension point (plugin.xml):</u>
 *	<pre>
 *	<b>&lt;extension
 * 			point="com.ibm.portal.resolver.streams.StreamFactory"
 * 			id="your.unique.extension.id"&gt; </b>
 * 	&lt;implementation
 * 			class="xy.zyxy"&gt;
 *	&lt;/implementation&gt;
 *	<b>&lt;/extension&gt;</b>
 *	</pre>
 *
 */
public interface StreamFactory {	
	
	/**
	 * Matches the point attribute in the plugin.xml example above.
	 */
	public static final String EXTENSION_POINT_ID = "com.ibm.portal.resolver.streams.StreamFactory";
	/**
	 * Extension id of the default implementation.
	 */
	public static final String DEFAULT_EXTENSION_ID = "com.ibm.wps.resolver.StreamFactory";
	
	
	/**
	 * Value -1 marks an int setting as not defined.
	 */
	public static final int UNDEFINED = -1;
	/**
	 * Name of the implementation element attribute that holds the factory class, as in the example
	 * above.
	 */
	public static final String ATTR_CLASS = "class";	


	// ----------------------------------------------- MultipartParserOutputStream
	
	public MultipartParserOutputStream createMultipartParserOutputStream(String boundary) throws IOException;
	
	
	/**
	 * Same as the String variant, with the boundary already given as bytes.
	 */
	public MultipartParserOutputStream createMultipartParserOutputStream(byte[] boundary) throws IOException;

	
	/**
	 * The handler receives the parsed parts as events.
	 */
	public MultipartParserOutputStream createMultipartParserOutputStream(MultipartContentHandler handler, String boundary) throws IOException;
	

	/**
	 * Byte form of the handler and String boundary variant above.
	 */
	public MultipartParserOutputStream createMultipartParserOutputStream(MultipartContentHandler handler, byte[] boundary) throws IOException;

	
	
	// ----------------------------------------------- MultipartOutputStream  
	
	public MultipartParserMultipartOutputStream createMultipartOutputStream(MultipartContentHandler handler) throws IOException;
	

	/**
	 * Creates a handler that writes the events it receives to the given multipart stream.
	 */
	public MultipartContentHandler createMultipartContentHandler(MultipartOutputStream mos) throws IOException;

	
	/**
	 * maxLineLength limits the header lines written for each part.
	 */
	public MultipartContentHandler createMultipartContentHandler(OutputStream out, String boundary, int maxLineLength) throws IOException;
	
	
	/**
	 * Byte form of the boundary; otherwise as the String variant above.
	 */
	public MultipartContentHandler createMultipartContentHandler(OutputStream out, byte[] boundary, int maxLineLength) throws IOException;
	
	
	
	/**
	 * Creates a multipart output stream writing to the given stream with the given boundary.
	 * 
	 * @throws IOException when a general IOException occured
	 */
	public MultipartOutputStream createMultipartOutputStream(OutputStream out, String boundary, int maxLineLength) throws IOException;
	

	/**
	 * Byte form of the boundary; otherwise as the String variant above.
	 */
	public MultipartOutputStream createMultipartOutputStream(OutputStream out, byte[] boundary, int maxLineLength) throws IOException;	
	
	
	
	// ----------------------------------------------- MultipartInputStream
	
	/**
	 * Builds the multipart stream based on the given <code>ActionRequest</code>.
	 * 
	 * @param request action request
	 * @param maxHeaderLineLength the maximum allowed length of a header line
	 * @return MultipartInputStream
	 * @throws IOException when a general input exception occured.
	 */
	public MultipartInputStream createMultipartInputStream(ActionRequest request, int maxHeaderLineLength) throws IOException;
	
	
	/**
	 * Builds the multipart stream based on the given <code>ServletRequest</code>.
	 * 
	 * @param request servlet request
	 * @param maxHeaderLineLength the maximum allowed length of a header line
	 * @return MultipartInputStream
	 * @throws IOException when a general input exception occured.
	 */
	public MultipartInputStream createMultipartInputStream(ServletRequest request, int maxHeaderLineLength) throws IOException;
	
	
	/**
	 * The given MIME boundary is used as separator between each MIME part.
	 * 
	 * @param is the stream to read
	 * @param boundary the MIME boundary
	 * @param maxHeaderLineLength the maximum allowed length of a header line
	 * @return MultipartInputStream
	 * @throws IOException input stream error
	 */
	public MultipartInputStream createMultipartInputStream(InputStream is, String boundary, int maxHeaderLineLength) throws IOException;
	

	/**
	 * Byte form of the boundary; otherwise as the String variant above.
	 */
	public MultipartInputStream createMultipartInputStream(InputStream is, byte[] boundary, int maxHeaderLineLength) throws IOException;
	
	
	/**
	 * Reads the parts of an existing JavaMail Multipart, so JavaMail's MessagingException can also
	 * surface here.
	 */
	public MultipartInputStream createMultipartInputStream(Multipart mimeMultipart) throws IOException, MessagingException;

	
	/**
	 * Returns a stream to read the archive entries of the given multipart stream.
	 */
	public ArchiveInputStream createArchiveInputStream(MultipartInputStream mis) throws IOException;
	
	
	/**
	 * Archive entries are read from the parts of a form data stream; header lines are limited as
	 * given.
	 */
	public ArchiveInputStream createArchiveInputStream(FormDataInputStream fdis, int maxHeaderLineLength) throws IOException;	
	
	
	/**
	 * Create an ArchiveInputStream.
	 *  
	 * @see #createArchiveInputStream(MultipartInputStream)
	 */
	public ArchiveInputStream createArchiveInputStream(InputStream is, String boundary, int maxHeaderLineLength) throws IOException;
	

	/**
	 * Create an ArchiveInputStream.
	 *  
	 * @see #createArchiveInputStream(MultipartInputStream)
	 */
	public ArchiveInputStream createArchiveInputStream(File f) throws IOException;
	

	/**
	 * Adapts an existing ZipInputStream to the ArchiveInputStream API.
	 */
	public ArchiveInputStream createArchiveInputStream(ZipInputStream zis) throws IOException;	

	
	/**
	 * Create an ArchiveInputStream.
	 *  
	 * @see #createArchiveInputStream(MultipartInputStream)
	 */
	public ArchiveInputStream createArchiveInputStream(InputStream is, ContentType contentType, int maxHeaderLineLength) throws IOException;
	
	
	
	/**
	 * Builds a JavaMail MimeMultipart from the parts of mis.
	 */
	public MimeMultipart createMimeMultipart(MultipartInputStream mis) throws IOException, MessagingException;
	
	
	
	
	// ----------------------------------------------- FormDataOutputStream  

	/**
	 *
	 * @param out the OutputStream that receives the written data
	 * @param boundary the MIME multipart boundary to separate each entry
	 * @param maxHeaderLineLength the maximum allowed header line length
	 * @see #createMultipartBoundary(int)
	 */
	public FormDataOutputStream createFormDataOutputStream(OutputStream out, String boundary, int maxHeaderLineLength) throws IOException;


	/**
	 *
	 * @param out the OutputStream that receives the written data
	 * @param boundary the MIME multipart boundary to separate each entry
	 * @param maxHeaderLineLength the maximum allowed header line length
	 * @see #createMultipartBoundary(int)
	 */
	public FormDataOutputStream createFormDataOutputStream(OutputStream out, byte[] boundary, int maxHeaderLineLength) throws IOException;


	/**
	 *
	 * @param mos the multipart stream that receives the written data
	 * @param maxHeaderLineLength the maximum allowed header line length
	 */
	public FormDataOutputStream createFormDataOutputStream(MultipartOutputStream mos, int maxHeaderLineLength) throws IOException;	
	
	
	
	// ----------------------------------------------- FormDataInputStream  

	
	/**
	 * Web Application <b>must not manipulate the request data input stream</b> before reading and using any potential {@link MultipartInputStream} form parts of it.
	 * 
	 * @param request The current {@link ActionRequest}
	 * @param maxHeaderLineLength the maximum allowed length of a header line
	 */
	public FormDataInputStream createFormDataInputStream(ActionRequest request, int maxHeaderLineLength) throws IOException;	
	
	
	/**
	 * Web Application <b>must not manipulate the request data input stream</b> before reading and using any potential {@link MultipartInputStream} form parts of it.
	 * 
	 * @param request The current {@link ServletRequest}
	 * @param maxHeaderLineLength the maximum allowed length of a header line
	 */
	FormDataInputStream createFormDataInputStream(ServletRequest request, int maxHeaderLineLength) throws IOException;

	
	/**
	 * Prepares and starts a new instance of a {@link FormDataInputStream}.
	 * 
	 * @param is
	 * @param contentType the content type with optional parameters for the mime boundary: <code>multipart/form-data[; boundary=?]</code>
	 * @param maxHeaderLineLength the maximum length for each header line
	 */
	public FormDataInputStream createFormDataInputStream(InputStream is, ContentType contentType, int maxHeaderLineLength) throws IOException;
	
	
	
	/**
	 * The boundary comes from the boundary parameter of contentType.
	 */
	public MultipartInputStream createMultipartInputStream(InputStream is, ContentType contentType, int maxHeaderLineLength) throws IOException;
	
	
	
	/**
	 * Use the overload that takes a content type and a header line limit.
	 */
	@Deprecated
	public FormDataInputStream createFormDataInputStream(MultipartInputStream mis) throws IOException;
	
	
	/**
	 * Wraps an already opened multipart stream as form data.
	 */
	public FormDataInputStream createFormDataInputStream(MultipartInputStream mis, ContentType contentType, int maxHeaderLineLength) throws IOException;
	
	
	/**
	 * The boundary appears in header lines, so pass the same limit the stream using it will get.
	 */
	public String createMultipartBoundary(int maxHeaderLineLength) throws IOException;
	
	
	/**
	 * Exposes the request body as a JavaMail DataSource.
	 */
	public DataSource createDataSource(ActionRequest request) throws IOException;
	
	
	public DataSource createDataSource(ServletRequest request) throws IOException;
	
	
	/**
	 * Same, with the given name as the DataSource name.
	 */
	public DataSource createDataSource(ActionRequest request, String name) throws IOException;
	
	
	public DataSource createDataSource(ServletRequest request, String name) throws IOException;
	
	
	/**
	 * Reads a multipart stream from the DataSource content.
	 */
	public MultipartInputStream createMultipartInputStream(DataSource ds, int maxHeaderLineLength) throws IOException;
	
	

}
