/*
 * Supplies the host with a descriptor for the provider key and the services to advertise.
 */
package com.dalmedex.remoteservices.discovery.host;

import com.dalmedex.remoteservices.discovery.domain.Service;

import java.util.List;

public interface ServiceProvider {
	String getDescriptor();

	List<Service> collectServices();
}
