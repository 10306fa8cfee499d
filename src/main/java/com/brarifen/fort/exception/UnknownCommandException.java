package com.brarifen.fort.exception;

/**
 * Unchecked subtype of BrariFenException, so callers need not declare it.
 */
public class UnknownCommandException extends BrariFenException {
	private static final long serialVersionUID = -1350639344677230200L;

	public UnknownCommandException(String message, Throwable cause) {
		super(message, cause);
	}

	public UnknownCommandException(String message) {
		super(message);
	}

}
