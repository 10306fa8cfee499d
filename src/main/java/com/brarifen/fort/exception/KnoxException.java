package com.brarifen.fort.exception;

/**
 * Unchecked and not a BrariFenException, so catching BrariFenException does not catch it.
 */
public class KnoxException extends RuntimeException {
	private static final long serialVersionUID = -1350639344677230200L;

	public KnoxException(String message, Throwable cause) {
		super(message, cause);
	}

	public KnoxException(String message) {
		super(message);
	}

}
