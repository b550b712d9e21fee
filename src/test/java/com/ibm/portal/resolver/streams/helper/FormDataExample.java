package com.ibm.portal.resolver.streams.helper;

import com.ibm.portal.resolver.streams.FormDataInputStream;
import com.ibm.portal.resolver.streams.MultipartStream;
import com.ibm.portal.resolver.streams.StreamFactory;

import java.io.FileInputStream;
import java.io.InputStream;

import javax.mail.internet.ContentType;

/**
 * Example: prints each field of a form request body with its name, its filename if any, and
 * its value, or a file's byte count.
 */
public class FormDataExample {

	/**
	 * Arguments: the request's content type and a file holding its body.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.out.println("Usage: FormDataExample \"multipart/form-data; boundary=AaB03x\" <file holding the request body>");
			return;
		}
		StreamFactory factory = new DefaultStreamFactory();
		try (InputStream body = new FileInputStream(args[1])) {
			FormDataInputStream form = factory.createFormDataInputStream(body, new ContentType(args[0]), StreamFactory.UNDEFINED);
			for (FormDataInputStream.Entry field = form.getNextEntry(); field != null; field = form.getNextEntry()) {
				String filename = field.getContentDisposition().getParameter(MultipartStream.KEY_FILENAME);
				if (filename == null) {
					System.out.println(field.getName() + " = " + field.readString());
				} else {
					System.out.println(field.getName() + " (" + filename + "): " + field.skip(Long.MAX_VALUE) + " bytes");
				}
			}
		}
	}

}
