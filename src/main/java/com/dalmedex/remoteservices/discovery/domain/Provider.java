/*
 * Mutable holder for the provider descriptor the client reads from a resolved service's TXT
 * record.
 */
package com.dalmedex.remoteservices.discovery.domain;

public final class Provider {

	private String descriptor;

	public final String getDescriptor() {
		return descriptor;
	}

	public final void setDescriptor(String descriptor) {
		this.descriptor = descriptor;
	}

}
