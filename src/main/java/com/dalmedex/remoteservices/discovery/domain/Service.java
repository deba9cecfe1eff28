/*
 * Immutable name, address and port, readable as public fields or getters; the client fills all
 * three per address, while the host reads only name and port.
 */
package com.dalmedex.remoteservices.discovery.domain;

public final class Service {

	public final String serviceName;
	public final String serviceAddress;
	public final int port;

	public Service(String serviceName, String serviceAddress, int port) {
		this.serviceName = serviceName;
		this.serviceAddress = serviceAddress;
		this.port = port;
	}

	public final String getServiceName() {
		return serviceName;
	}

	public final String getServiceAddress() {
		return serviceAddress;
	}

	public final int getPort() {
		return port;
	}

}
