package com.brarifen.fort.exception;

/**
 * Unchecked subtype of BrariFenException, so callers need not declare it.
 */
public class ParseCommandException extends BrariFenException {
	private static final long serialVersionUID = -1350639344677230200L;

	public ParseCommandException(String message, Throwable cause) {
		super(message, cause);
	}

	public ParseCommandException(String message) {
		super(message);
	}

}
