package com.brarifen.fort.exception;

/**
 * Unchecked subtype of BrariFenException, so callers need not declare it.
 */
public class WiFiException extends BrariFenException {
	private static final long serialVersionUID = -1350639344677230200L;

	public WiFiException(String message, Throwable cause) {
		super(message, cause);
	}

	public WiFiException(String message) {
		super(message);
	}

}
