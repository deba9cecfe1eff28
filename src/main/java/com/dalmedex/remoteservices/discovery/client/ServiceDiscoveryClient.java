/*
 * Browses mDNS for one service type on every address of each up, non-loopback interface, IPv6
 * included. The constructor checks the name and gathers addresses; start opens one JmDNS per
 * address, each with its own ServiceResponder listening for "_<name>._ice._tcp.local.". Responders
 * run on JmDNS threads and add or drop ServiceInfo entries in discoveredServices, the set that
 * query locks to copy into ServiceReply objects. start and stop must alternate, while query may be
 * called at any time.
 */
package com.dalmedex.remoteservices.discovery.client;

import com.dalmedex.remoteservices.discovery.ServiceDiscoveryConstants;
import com.dalmedex.remoteservices.discovery.ServiceDiscoveryException;
import com.dalmedex.remoteservices.discovery.domain.Provider;
import com.dalmedex.remoteservices.discovery.domain.Service;
import com.dalmedex.remoteservices.discovery.domain.ServiceReply;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class ServiceDiscoveryClient {

	private boolean running;

	/**
	 * Held ServiceInfos, written from responder callbacks and read by query; every access locks
	 * the set itself.
	 */
	private Set<ServiceInfo> discoveredServices;

	/**
	 * Filled once by the constructor, and start binds one JmDNS to each entry; if it is empty,
	 * start binds nothing yet still sets running.
	 */
	private Set<InetAddress> bindAddresses;

	private String serviceName;

	/**
	 * Keeps each JmDNS with its own listener so stop can remove that exact listener before closing
	 * it.
	 */
	private Map<JmDNS, ServiceResponder> bindingContexts;

	public ServiceDiscoveryClient(String serviceName) {
		// The name becomes one label of the type, e.g. "printer" gives
		// "_printer._ice._tcp.local.", so a period would split it into extra labels.
		if (serviceName == null || serviceName.isEmpty()
				|| serviceName.contains(".")) {
			throw new ServiceDiscoveryException(
					"Service name must be a non-null, non-empty string, containing no periods (.)");
		}

		try {
			// Use ipv4 only
			System.setProperty("java.net.preferIPv4Stack", "true");

			discoveredServices = new HashSet<>();
			running = false;
			this.serviceName = serviceName;
			bindAddresses = new HashSet<>();
			bindingContexts = new HashMap<>();

			Enumeration<NetworkInterface> ifc = NetworkInterface
					.getNetworkInterfaces();
			while (ifc.hasMoreElements()) {
				NetworkInterface anInterface = ifc.nextElement();
				if (anInterface.isUp() && !anInterface.isLoopback()) {
					Enumeration<InetAddress> addr = anInterface
							.getInetAddresses();
					while (addr.hasMoreElements()) {
						InetAddress address = addr.nextElement();
						bindAddresses.add(address);
					}
				}
			}

		} catch (IOException e) {
			// A SocketException from listing interfaces or from isUp is an IOException and lands
			// here.
			throw new ServiceDiscoveryException(
					"Failed to enumerate network interfaces", e);
		}
	}

	/**
	 * Copies under the set's lock so responders cannot change it mid-loop; each call returns fresh
	 * ServiceReply objects, and entries seen before a stop remain because stop does not clear the
	 * set.
	 */
	public List<ServiceReply> query() {
		List<ServiceReply> results = new ArrayList<>();

		synchronized (discoveredServices) {
			for (ServiceInfo info : discoveredServices) {
				results.add(createServiceReply(info));
			}

			return results;
		}
	}

	private ServiceReply createServiceReply(ServiceInfo info) {
		ServiceReply reply = new ServiceReply();
		reply.setHostName(info
				.getPropertyString(ServiceDiscoveryConstants.HOST_FIELD));
		reply.setInstanceId(info
				.getPropertyString(ServiceDiscoveryConstants.INSTANCE_FIELD));

		Provider provider = new Provider();
		provider.setDescriptor(info
				.getPropertyString(ServiceDiscoveryConstants.PROVIDER_FIELD));

		// One endpoint per address of the info, all sharing the service name and port; an info
		// with two addresses yields two endpoints.
		for (String address : info.getHostAddresses()) {
			reply.getEndpoints().add(new Service(info.getPropertyString(
					ServiceDiscoveryConstants.SERVICE_FIELD), address,
					info.getPort()));
		}

		reply.setProvider(provider);

		return reply;
	}

	/**
	 * Opens one JmDNS per bind address, listening for "_<serviceName>._ice._tcp.local.". If
	 * creation fails partway, instances already made are closed again and running stays false.
	 */
	public void start() {
		if (running) {
			throw new ServiceDiscoveryException(
					"ServiceDiscoveryClient is already running!");
		}

		try {
			for (InetAddress address : bindAddresses) {
				JmDNS jmdns = JmDNS.create(address);
				// Same lock stop takes, so stop sees each JmDNS together with its listener.
				synchronized (bindingContexts) {
					ServiceResponder responder = new ServiceResponder();
					jmdns.addServiceListener("_" + this.serviceName + "."
							+ ServiceDiscoveryConstants.ICE_APPLICATION_DOMAIN,
							responder);
					bindingContexts.put(jmdns, responder);
				}
			}

			// Set only after every address is bound, so a failed start can be retried.
			running = true;

		} catch (IOException e) {
			for (JmDNS context : bindingContexts.keySet()) {
				try {
					context.close();
				} catch (IOException closeFailure) {
					// Close failures ride along as suppressed exceptions, so the creation failure
					// stays the primary cause.
					e.addSuppressed(closeFailure);
				}
			}
			// Emptied so a later start neither tracks nor closes instances from this failed
			// attempt.
			bindingContexts.clear();
			throw new ServiceDiscoveryException(
					"Failed to initialize JmDNS", e);
		}
	}

	/**
	 * Removes each listener before closing its JmDNS so no further callbacks arrive; if a close
	 * throws, the remaining entries stay mapped and running stays true.
	 */
	public void stop() {
		if (!running) {
			throw new ServiceDiscoveryException(
					"ServiceDiscoveryClient is not running!");
		}

		synchronized (bindingContexts) {
			try {
				for (Map.Entry<JmDNS, ServiceResponder> entry : bindingContexts
						.entrySet()) {
					JmDNS context = entry.getKey();
					ServiceResponder listener = entry.getValue();

					context.removeServiceListener("_" + this.serviceName + "."
							+ ServiceDiscoveryConstants.ICE_APPLICATION_DOMAIN,
							listener);
					context.close();
				}

				bindingContexts.clear();

				running = false;
			} catch (IOException e) {
				throw new ServiceDiscoveryException(
						"Failed to close JmDNS binding contexts", e);
			}

		}
	}

	/**
	 * One instance per JmDNS; all of them write to the outer discoveredServices.
	 */
	private class ServiceResponder implements ServiceListener {

		/**
		 * Only the name is known here, so this waits for the rest and keeps it: JmDNS 3.4.1 can
		 * complete an info without firing serviceResolved when its TXT record comes before its SRV.
		 */
		@Override
		public void serviceAdded(ServiceEvent event) {
			ServiceInfo info = event.getDNS().getServiceInfo(event.getType(),
					event.getName(), true);

			// A null result is skipped rather than stored.
			if (info != null) {
				keep(info);
			}
		}

		@Override
		public void serviceRemoved(ServiceEvent event) {
			ServiceInfo info = event.getInfo();

			System.out.println("Service removed: " + info);

			synchronized (discoveredServices) {
				discoveredServices.remove(info);
			}
		}

		@Override
		public void serviceResolved(ServiceEvent event) {
			ServiceInfo info = event.getInfo();

			System.out.println("Service resolved: " + info);

			keep(info);
		}

		/**
		 * Infos are equal by qualified name: the latest resolve replaces the one held.
		 */
		private void keep(ServiceInfo info) {
			synchronized (discoveredServices) {
				// HashSet.add leaves an equal element in place, so without this remove the older
				// info, with stale TXT and addresses, would be kept.
				discoveredServices.remove(info);
				discoveredServices.add(info);
			}
		}
	}
}
