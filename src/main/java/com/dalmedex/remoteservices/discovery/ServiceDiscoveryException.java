/*
 * Unchecked exception that client and host throw when interfaces cannot be listed or JmDNS fails
 * to start or close; the client also throws it for a bad service name and for repeated start or
 * stop.
 */
package com.dalmedex.remoteservices.discovery;

public class ServiceDiscoveryException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ServiceDiscoveryException() {
	}

	public ServiceDiscoveryException(String message, Throwable cause,
			boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public ServiceDiscoveryException(String message, Throwable cause) {
		super(message, cause);
	}

	public ServiceDiscoveryException(String message) {
		super(message);
	}

	public ServiceDiscoveryException(Throwable cause) {
		super(cause);
	}
}
