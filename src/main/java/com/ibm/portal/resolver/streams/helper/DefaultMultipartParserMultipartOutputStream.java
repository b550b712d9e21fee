/*
 * Turns calls made on an output stream into handler events directly, without writing or parsing
 * multipart bytes. startDocument is sent once, before the first entry or at finish; putNextEntry
 * ends any open entry before starting the next, and finish ends the open entry and then the
 * document, once. Written bytes go straight to the handler's write.
 */
package com.ibm.portal.resolver.streams.helper;

import com.ibm.portal.resolver.streams.MultipartContentHandler;
import com.ibm.portal.resolver.streams.MultipartParserMultipartOutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Hands what is put and written to it on to its handler as events, with no bytes between.
 */
class DefaultMultipartParserMultipartOutputStream extends MultipartParserMultipartOutputStream {

	// ---- attributes

	private MultipartContentHandler handler;

	/**
	 * Whether startDocument was sent.
	 */
	private boolean started;

	/**
	 * Whether an entry was started and not yet ended.
	 */
	private boolean inEntry;

	private boolean open = true;

	// ---- init

	DefaultMultipartParserMultipartOutputStream(MultipartContentHandler handler) {
		assert handler != null : "MultipartContentHandler handler must not be null";

		this.handler = handler;
	}

	// ---- methods

	@Override
	public MultipartContentHandler setMultipartContentHandler(MultipartContentHandler handler) {
		assert handler != null : "MultipartContentHandler handler must not be null";

		// The swap keeps started and inEntry, so the new handler may receive endEntry or
		// endDocument for events the old one began.
		MultipartContentHandler old = this.handler;
		this.handler = handler;
		return old;
	}

	@Override
	public OutputStream putNextEntry(Entry entry) throws IOException {
		assert entry != null : "Entry entry must not be null";

		start();
		// Ends the previous entry so the handler sees endEntry before the next startEntry.
		closeEntry();
		handler.startEntry(entry);
		inEntry = true;
		return this;
	}

	@Override
	public void write(int b) throws IOException {
		// A single byte is passed as a one-element array, so handlers only see the array form.
		write(new byte[] {(byte) b}, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// Passed on even when no entry is open.
		handler.write(b, off, len);
	}

	@Override
	public void closeEntry() throws IOException {
		if (inEntry) {
			inEntry = false;
			handler.endEntry();
		}
	}

	/**
	 * Ends the document once.
	 */
	@Override
	public void finish() throws IOException {
		if (open) {
			start();
			closeEntry();
			open = false;
			// open is cleared before endDocument, so a repeated finish or close, including one
			// made from the handler, does nothing.
			handler.endDocument();
		}
	}

	@Override
	public void close() throws IOException {
		// Closing only finishes; nothing beneath the handler is closed here.
		finish();
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	private void start() throws IOException {
		if (!started) {
			started = true;
			handler.startDocument();
		}
	}

}
