/*
 * Advertises each registered provider's services over mDNS on every IPv4 address of up,
 * non-loopback interfaces. start asks each provider once for its services and creates a JmDNS per
 * provider per address. On each one it registers one ServiceInfo per service, with host, instance,
 * provider and service-name TXT keys, and files each info under its service name. update rewrites
 * the TXT of those filed infos, and stop unregisters everything and closes each JmDNS. Providers
 * must be registered before start to be advertised, and serviceProviders is the lock that orders
 * start, update and registration.
 */
package com.dalmedex.remoteservices.discovery.host;

import static com.dalmedex.remoteservices.discovery.ServiceDiscoveryConstants.HOST_FIELD;
import static com.dalmedex.remoteservices.discovery.ServiceDiscoveryConstants.ICE_APPLICATION_DOMAIN;
import static com.dalmedex.remoteservices.discovery.ServiceDiscoveryConstants.INSTANCE_FIELD;
import static com.dalmedex.remoteservices.discovery.ServiceDiscoveryConstants.PROVIDER_FIELD;
import static com.dalmedex.remoteservices.discovery.ServiceDiscoveryConstants.SERVICE_FIELD;

import com.dalmedex.remoteservices.discovery.ServiceDiscoveryException;
import com.dalmedex.remoteservices.discovery.domain.Service;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class ServiceDiscoveryHost {

	private boolean running;

	/**
	 * Guarded by itself; start and update hold this lock throughout, so registration waits for
	 * them.
	 */
	private List<ServiceProvider> serviceProviders;

	private Set<InetAddress> bindAddresses;

	private String hostName;

	/**
	 * Every JmDNS that start made; a new one is created for each provider and address pair, so 2
	 * providers and 3 addresses give 6 instances.
	 */
	private Set<JmDNS> bindingContexts;

	/**
	 * Maps a service name to its infos across addresses and providers, e.g. "db" on 3 addresses
	 * holds 3 infos; update finds infos only here.
	 */
	private Map<String, List<ServiceInfo>> serviceServiceInfoMap;

	/**
	 * Random per host object and kept across start and stop cycles; it fills the instance key and
	 * prefixes every instance name.
	 */
	private UUID uuid;

	public ServiceDiscoveryHost() {
		try {
			// Use ipv4 only
			System.setProperty("java.net.preferIPv4Stack", "true");

			running = false;
			serviceProviders = new ArrayList<>();
			uuid = UUID.randomUUID();
			bindAddresses = new HashSet<>();
			bindingContexts = new HashSet<>();
			// An UnknownHostException from this call is an IOException and is caught below.
			hostName = InetAddress.getLocalHost().getHostName();
			serviceServiceInfoMap = new HashMap<>();

			Enumeration<NetworkInterface> ifc = NetworkInterface
					.getNetworkInterfaces();
			while (ifc.hasMoreElements()) {
				NetworkInterface anInterface = ifc.nextElement();
				if (anInterface.isUp() && !anInterface.isLoopback()) {
					Enumeration<InetAddress> addr = anInterface
							.getInetAddresses();
					while (addr.hasMoreElements()) {
						InetAddress address = addr.nextElement();
						// Only IPv4 addresses are bound, unlike the client.
						if (address instanceof Inet4Address) {
							bindAddresses.add(address);
						}
					}
				}
			}
		} catch (IOException e) {
			throw new ServiceDiscoveryException(
					"Failed to enumerate network interfaces", e);
		}
	}

	/**
	 * Takes effect at the next start; a running host does not advertise a provider added now.
	 */
	public void registerServiceProvider(ServiceProvider provider) {
		synchronized (serviceProviders) {
			serviceProviders.add(provider);
		}
	}

	/**
	 * Removing an unknown provider does nothing, and services already registered stay until stop.
	 */
	public void unregisterServiceProvider(ServiceProvider provider) {
		synchronized (serviceProviders) {
			serviceProviders.remove(provider);
		}
	}

	public void start() {
		if (running) {
			throw new IllegalStateException(
					"ServiceDiscoveryHost is already running!");
		}

		// Collect all the services
		synchronized (serviceProviders) {
			try {
				for (ServiceProvider provider : serviceProviders) {
					// Called once per provider per start, and the list is reused for every
					// address.
					List<Service> services = provider.collectServices();

					for (InetAddress address : bindAddresses) {
						JmDNS jmdns = JmDNS.create(address, hostName);
						synchronized (bindingContexts) {
							bindingContexts.add(jmdns);

							for (Service service : services) {

								Map<String, String> properties = new HashMap<>();
								properties.put(HOST_FIELD, hostName);
								properties.put(INSTANCE_FIELD, uuid.toString());
								properties.put(PROVIDER_FIELD,
										provider.getDescriptor());
								properties.put(SERVICE_FIELD,
										service.getServiceName());

								// For service "db" the type is "_db._ice._tcp.local." and the
								// instance name is "<uuid>-db".
								ServiceInfo info = ServiceInfo.create(
										"_" + service.getServiceName() + "."
												+ ICE_APPLICATION_DOMAIN,
										uuid.toString() + "-"
												+ service.getServiceName(),
										service.getPort(), 1, 1, properties);

								// An IOException here, as from create, falls to the catch, which
								// tears down every instance made so far.
								jmdns.registerService(info);

								// The list is created the first time a name appears; later
								// addresses and providers append to it.
								synchronized (serviceServiceInfoMap) {
									List<ServiceInfo> serviceInfoByServiceName = serviceServiceInfoMap
											.get(service.getServiceName());

									if (serviceInfoByServiceName == null) {
										serviceInfoByServiceName = new ArrayList<>();
										serviceServiceInfoMap.put(
												service.getServiceName(),
												serviceInfoByServiceName);
									}

									serviceInfoByServiceName.add(info);
								}

								System.out.println("Registered: "
										+ info.getQualifiedName());
							}
						}
					}
				}

				// Reached only if every provider, address and service was registered.
				running = true;
			} catch (IOException e) {
				// Instances made before the failure are closed, which withdraws their services.
				for (JmDNS context : bindingContexts) {
					try {
						context.close();
					} catch (IOException closeFailure) {
						e.addSuppressed(closeFailure);
					}
				}
				bindingContexts.clear();
				// Emptied so update finds nothing to rewrite after a failed start.
				serviceServiceInfoMap.clear();
				throw new ServiceDiscoveryException(
						"Failed to initialize JmDNS", e);
			}
		}
	}

	/**
	 * State errors here are IllegalStateException, unlike the client; if a close throws, running
	 * stays true and the info map is left as it was.
	 */
	public void stop() {
		if (!running) {
			throw new IllegalStateException(
					"ServiceDiscoveryHost is not running!");
		}

		synchronized (bindingContexts) {
			try {
				for (JmDNS context : bindingContexts) {
					context.unregisterAllServices();
					context.close();
				}
				bindingContexts.clear();
			} catch (IOException e) {
				throw new ServiceDiscoveryException(
						"Failed to close JmDNS binding contexts", e);
			}
		}

		synchronized (serviceServiceInfoMap) {
			for (List<ServiceInfo> list : serviceServiceInfoMap.values()) {
				list.clear();
			}

			serviceServiceInfoMap.clear();
		}

		running = false;
	}

	/**
	 * Rewrites TXT properties of infos registered by start() from a fresh collectServices(); it
	 * registers nothing new, so names not in the map are skipped.
	 */
	public void update() {
		// Does not check running: before start the map is empty and nothing is rewritten, yet the
		// 3-second pause still happens.
		synchronized (serviceProviders) {
			for (ServiceProvider provider : serviceProviders) {
				List<Service> services = provider.collectServices();

				for (Service service : services) {
					String serviceName = service.getServiceName();

					Map<String, String> properties = new HashMap<>();
					properties.put(HOST_FIELD, hostName);
					properties.put(INSTANCE_FIELD, uuid.toString());
					properties.put(PROVIDER_FIELD, provider.getDescriptor());
					properties.put(SERVICE_FIELD, service.getServiceName());

					synchronized (serviceServiceInfoMap) {
						List<ServiceInfo> infoList = serviceServiceInfoMap
								.get(serviceName);

						// Nothing to rewrite for a name start() did not register, or before start().
						if (infoList == null) {
							continue;
						}

						// Every info filed under this name gets this provider's properties,
						// including infos from other providers that share the name.
						for (ServiceInfo info : infoList) {
							System.out
									.println(".............................................setting "
											+ serviceName
											+ " provider desc to "
											+ provider.getDescriptor());

							info.setText(properties);
						}
					}
				}
			}

			// Sleeps while still holding the providers lock, so register, unregister and start
			// wait at least 3 seconds behind each update.
			throttle(3, TimeUnit.SECONDS);
		}
	}

	/**
	 * An interrupt ends the sleep early and only restores the thread's interrupt flag, so the
	 * caller is not told the pause was cut short.
	 */
	private void throttle(int time, TimeUnit timeUnit) {
		try {
			Thread.sleep(timeUnit.toMillis(time));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

	}
}
