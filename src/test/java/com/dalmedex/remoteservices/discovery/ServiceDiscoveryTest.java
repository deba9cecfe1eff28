/*
 * Exercises the discovery host and client end to end, in a fixed order that shares state across
 * tests. One host advertises provider "d1" (printer 4061, scanner 4062), and one client looks for
 * "printer". Later tests rely on earlier ones: the descriptor is rewritten, misuse is checked
 * against the already-started pair, and only the last test stops the host and expects the client's
 * replies to drain.
 */
package com.dalmedex.remoteservices.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalmedex.remoteservices.discovery.client.ServiceDiscoveryClient;
import com.dalmedex.remoteservices.discovery.domain.Service;
import com.dalmedex.remoteservices.discovery.domain.ServiceReply;
import com.dalmedex.remoteservices.discovery.host.ServiceDiscoveryHost;
import com.dalmedex.remoteservices.discovery.host.ServiceProvider;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Runs only inside the private network namespace of .ci/netns/bin/java. One host and one client
 * are shared; the host's stop() comes last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServiceDiscoveryTest {

	/**
	 * The descriptor is not final, so the enclosing test can rewrite it before update(); List.of
	 * keeps the services immutable and rejects null entries.
	 */
	private static final class TestProvider implements ServiceProvider {

		private String descriptor;

		private final List<Service> services;

		TestProvider(String descriptor, Service... services) {
			this.descriptor = descriptor;
			this.services = List.of(services);
		}

		@Override
		public String getDescriptor() {
			return descriptor;
		}

		@Override
		public List<Service> collectServices() {
			return services;
		}
	}

	private static TestProvider provider;

	private static ServiceDiscoveryHost host;

	private static ServiceDiscoveryClient client;

	@BeforeAll
	static void start() {
		// Registered first, so that it would be advertised before the kept provider if it stayed.
		TestProvider unregistered = new TestProvider("gone",
				new Service("printer", null, 5061));
		provider = new TestProvider("d1", new Service("printer", null, 4061),
				new Service("scanner", null, 4062));

		host = new ServiceDiscoveryHost();
		host.registerServiceProvider(unregistered);
		host.registerServiceProvider(provider);
		// Removed before host.start(), so only "d1" should be advertised, and the single reply
		// asserted in Order(1) depends on this.
		host.unregisterServiceProvider(unregistered);

		client = new ServiceDiscoveryClient("printer");
		// The client starts before the host, so it must pick up the advertisement as it appears.
		client.start();
		host.start();
	}

	@AfterAll
	static void stop() {
		// Only the client is stopped here; stopWithdrawsTheServices stops the host.
		client.stop();
	}

	/**
	 * Polls until the client holds at least one reply and every reply carries its TXT fields.
	 */
	private static List<ServiceReply> awaitResolved(
			ServiceDiscoveryClient client) throws InterruptedException {
		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
		List<ServiceReply> replies = client.query();
		// A reply whose host name is still null has not had its TXT fields read yet, so polling
		// goes on. On timeout the incomplete list is returned and the assertions fail.
		while ((replies.isEmpty() || replies.stream()
				.anyMatch(reply -> reply.getHostName() == null))
				&& System.nanoTime() < deadline) {
			Thread.sleep(100);
			replies = client.query();
		}
		return replies;
	}

	@Test
	@Order(1)
	void clientFindsTheRegisteredProvidersService() throws Exception {
		List<ServiceReply> replies = awaitResolved(client);

		// Exactly one reply: the "gone" provider's printer on 5061 must not show up.
		assertEquals(1, replies.size());
		ServiceReply reply = replies.get(0);
		assertEquals(InetAddress.getLocalHost().getHostName(),
				reply.getHostName());
		// UUID.fromString throws IllegalArgumentException unless the instance id is in UUID form,
		// which fails the test.
		UUID.fromString(reply.getInstanceId());
		assertEquals("d1", reply.getProvider().getDescriptor());

		assertFalse(reply.getEndpoints().isEmpty());
		for (Service endpoint : reply.getEndpoints()) {
			assertEquals("printer", endpoint.getServiceName());
			assertEquals(4061, endpoint.getPort());
			InetAddress address = InetAddress
					.getByName(endpoint.getServiceAddress());
			// Every endpoint must be an IPv4, non-loopback address owned by a local interface.
			assertTrue(address instanceof Inet4Address
					&& !address.isLoopbackAddress()
					&& NetworkInterface.getByInetAddress(address) != null,
					endpoint.getServiceAddress());
		}
	}

	@Test
	@Order(2)
	void updateRewritesTheDescriptor() throws Exception {
		provider.descriptor = "d2";
		// Registered after start(), so its service is not advertised and update() passes over it.
		host.registerServiceProvider(new TestProvider("late",
				new Service("fax", null, 4063)));
		host.update();

		// A client started after update() resolves the record fresh, so it should see "d2".
		ServiceDiscoveryClient later = new ServiceDiscoveryClient("printer");
		later.start();
		try {
			List<ServiceReply> replies = awaitResolved(later);

			assertEquals(1, replies.size());
			assertEquals("d2", replies.get(0).getProvider().getDescriptor());
		} finally {
			later.stop();
		}
	}

	@Test
	@Order(3)
	void misuseIsRefused() {
		// Null, empty and dotted names are each refused at construction.
		for (String name : new String[] { null, "", "a.b" }) {
			assertThrows(ServiceDiscoveryException.class,
					() -> new ServiceDiscoveryClient(name));
		}
		assertThrows(ServiceDiscoveryException.class,
				new ServiceDiscoveryClient("printer")::stop);
		// Starting the shared client a second time is refused, as is stopping one never started.
		assertThrows(ServiceDiscoveryException.class, client::start);

		assertThrows(IllegalStateException.class,
				new ServiceDiscoveryHost()::stop);
		// The host reports misuse with IllegalStateException, unlike the client.
		assertThrows(IllegalStateException.class, host::start);
	}

	@Test
	@Order(4)
	void stopWithdrawsTheServices() throws Exception {
		// Guards the precondition that the shared client still holds the reply from Order(1).
		assertFalse(client.query().isEmpty());

		host.stop();

		long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
		while (!client.query().isEmpty() && System.nanoTime() < deadline) {
			Thread.sleep(100);
		}
		// List equality compares elements only, so any empty list from query() passes.
		assertEquals(List.of(), client.query());
	}
}
