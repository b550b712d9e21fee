/*
 * Carries an IOException through code that cannot declare checked exceptions.
 */
package com.ibm.portal.resolver.streams;

import java.io.IOException;

/**
 * Unchecked wrapper for an {@link IOException}.
 */
public class RuntimeIOException extends RuntimeException {


	private static final long serialVersionUID = 6103L;


	private final IOException cause;


	public RuntimeIOException(final IOException cause) {
		super(cause);
		this.cause = cause;
	}


	/**
	 * The covariant return hands back the wrapped IOException, so a catch block can rethrow it
	 * without a cast.
	 */
	@Override
	public IOException getCause() {
		return cause;
	}



}
