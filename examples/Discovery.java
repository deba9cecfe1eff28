/*
 * Advertises each service/port pair from the command line under one descriptor, then looks each
 * name up again and prints what comes back. There is one discovery client per service name. One
 * anonymous provider hands the host the same list these pairs fill, so it advertises exactly those
 * services. Clients start before the host. Each client is then polled for up to five seconds, and
 * finally everything is stopped.
 */
import com.dalmedex.remoteservices.discovery.client.ServiceDiscoveryClient;
import com.dalmedex.remoteservices.discovery.domain.Service;
import com.dalmedex.remoteservices.discovery.domain.ServiceReply;
import com.dalmedex.remoteservices.discovery.host.ServiceDiscoveryHost;
import com.dalmedex.remoteservices.discovery.host.ServiceProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Advertises the services named on the command line and finds each of them again.
 * Usage: Discovery <descriptor> <service> <port> [<service> <port> ...]
 */
public class Discovery {

	public static void main(String[] args) throws InterruptedException {
		String descriptor = args[0];
		List<Service> services = new ArrayList<>();
		List<ServiceDiscoveryClient> clients = new ArrayList<>();

		// Clients first: a name the library refuses ends the run before anything is advertised.
		for (int i = 1; i + 1 < args.length; i += 2) {
			clients.add(new ServiceDiscoveryClient(args[i]));
			// A port that is not a decimal integer throws NumberFormatException here, before any
			// client is started.
			services.add(new Service(args[i], null, Integer.parseInt(args[i + 1])));
		}

		ServiceDiscoveryHost host = new ServiceDiscoveryHost();
		host.registerServiceProvider(new ServiceProvider() {
			@Override
			public String getDescriptor() {
				return descriptor;
			}

			@Override
			public List<Service> collectServices() {
				return services;
			}
		});

		for (ServiceDiscoveryClient client : clients) {
			client.start();
		}
		host.start();

		for (ServiceDiscoveryClient client : clients) {
			// The deadline is per client, so the whole loop can wait up to five seconds times the
			// number of clients.
			long deadline = System.currentTimeMillis() + 5000;
			while (client.query().isEmpty() && System.currentTimeMillis() < deadline) {
				Thread.sleep(100);
			}

			// This queries again rather than reusing the last poll; a client still empty at its
			// deadline prints nothing.
			for (ServiceReply reply : client.query()) {
				System.out.println("host " + reply.getHostName() + ", instance "
						+ reply.getInstanceId() + ", provider "
						+ reply.getProvider().getDescriptor());
				for (Service endpoint : reply.getEndpoints()) {
					System.out.println("  " + endpoint.getServiceName() + " at "
							+ endpoint.getServiceAddress() + ":" + endpoint.getPort());
				}
			}
		}

		for (ServiceDiscoveryClient client : clients) {
			client.stop();
		}
		host.stop();
	}
}
