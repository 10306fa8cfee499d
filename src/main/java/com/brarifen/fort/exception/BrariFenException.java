/*
 * Unchecked base of ParseCommandException, UnknownCommandException and WiFiException, carrying a
 * message and an optional cause.
 */
package com.brarifen.fort.exception;

public class BrariFenException extends RuntimeException {
	private static final long serialVersionUID = -1350639344677230200L;

	public BrariFenException(String message, Throwable cause) {
		super(message, cause);
	}

	public BrariFenException(String message) {
		super(message);
	}

}
