/*
 * Holds what one resolved service yielded: the host name, instance id and provider taken from its
 * TXT fields, plus one Service endpoint per address.
 */
package com.dalmedex.remoteservices.discovery.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * What a client read from one resolved service: the TXT fields and one endpoint per address.
 */
public final class ServiceReply {

	private String hostName;

	private String instanceId;

	private Provider provider;

	/**
	 * Has no setter; getEndpoints() returns this held list itself, so entries are added through
	 * it.
	 */
	private final List<Service> endpoints = new ArrayList<>();

	public final String getHostName() {
		return hostName;
	}

	public final void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public final String getInstanceId() {
		return instanceId;
	}

	public final void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public final Provider getProvider() {
		return provider;
	}

	public final void setProvider(Provider provider) {
		this.provider = provider;
	}

	public final List<Service> getEndpoints() {
		return endpoints;
	}

}
