/*
 * Shared names: the mDNS domain suffix for every service type, and the TXT keys the host writes
 * and the client reads back.
 */
package com.dalmedex.remoteservices.discovery;

public final class ServiceDiscoveryConstants {

	public final static String ICE_APPLICATION_DOMAIN = "_ice._tcp.local.";

	public final static String INSTANCE_FIELD = "I ";

	public final static String HOST_FIELD = "H ";

	public final static String PROVIDER_FIELD = "P ";

	public final static String SERVICE_FIELD = "S ";
}
