package com.ibm.portal.resolver.streams.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.mail.internet.ContentType;

import org.junit.Test;

public class DefaultMultipartEntryTest {


	@Test
	public void headersAreBuiltAndCopiesStayIndependent() throws Exception {
		DefaultMultipartFormDataEntry entry = new DefaultMultipartFormDataEntry();
		entry.setContentDisposition("pics", "file1.txt");
		entry.setContentType(new ContentType("text/plain; charset=UTF-8"));
		entry.setDateHeader("Date", 0L);
		assertEquals("form-data; name=pics; filename=file1.txt", entry.getValue("Content-Disposition"));
		assertEquals("text/plain; charset=UTF-8", entry.getContentType());
		assertEquals(3, entry.getHeaders().size());

		DefaultMultipartEntry merged = new DefaultMultipartEntry();
		merged.setEntry(entry);
		for (DefaultMultipartEntry copy : new DefaultMultipartEntry[] {entry.clone(), new DefaultMultipartEntry(entry), merged}) {
			assertEquals(entry, copy);
			copy.setHeader("Date", "changed");
			assertNotEquals(entry, copy);
		}
	}


}
