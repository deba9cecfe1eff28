/*
 * Unchecked exception for invalid service data; its constructors pass message, cause and the
 * suppression and stack-trace flags straight to RuntimeException.
 */
package com.dalmedex.remoteservices.discovery;

public class InvalidServiceDataException extends RuntimeException {

	public InvalidServiceDataException() {
	}

	public InvalidServiceDataException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public InvalidServiceDataException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidServiceDataException(String message) {
		super(message);
	}

	public InvalidServiceDataException(Throwable cause) {
		super(cause);
	}
}
