package com.torrinex.rtp.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrinex.rtp.cfg.Environment;
import com.torrinex.rtp.client.CacheManager;
import com.torrinex.rtp.server.Server;

import java.io.File;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example server registers HelloService with the stand-in center; a client finds it there.
 */
public class HelloThroughCenterTest {
	private static File centerLog;
	private static Process center;
	private static int[] serverPorts;
	private static Server server;
	private static HelloService.AsyncIface client;

	@BeforeClass
	public static void start() throws Exception {
		int centerPort = ExampleTestSupport.freePort();
		// Two ports, because the configuration declares both S0 and S1; S1 is started only by the
		// push test.
		serverPorts = new int[] { ExampleTestSupport.freePort(), ExampleTestSupport.freePort() };
		centerLog = File.createTempFile("center", ".log");
		center = ExampleTestSupport.startCenter(centerPort, centerLog);
		// Arguments: the center is enabled at centerPort, the client retries twice, and the
		// configuration lists servers S0 and S1 on serverPorts.
		Environment.getInstance().init(ExampleTestSupport.config(true, centerPort, 2, serverPorts));
		server = HelloExample.startServer("S0");
		client = new HelloClientFactory().create(null);
	}

	@AfterClass
	public static void stop() throws Exception {
		ExampleTestSupport.stop(center);
	}

	@Test
	public void clientFindsTheServiceThroughTheCenter() throws Exception {
		assertTrue(HelloExample.awaitRegistered(server));
		assertEquals("hello, world", HelloExample.call(client, "world"));
		assertEquals("hello, center", HelloExample.call(client, "center"));
		// An empty name still gets the prefix, so the answer is "hello, " with nothing after it.
		assertEquals("hello, ", HelloExample.call(client, ""));
	}

	@Test
	public void secondServerReachesTheClientCacheByPush() throws Exception {
		assertTrue(HelloExample.awaitRegistered(server));
		assertEquals("hello, push", HelloExample.call(client, "push"));
		// Before S1 starts, only S0's instance is in the client's cache.
		assertEquals(1, CacheManager.getInstance().queryService(HelloExample.SERVICE_NAME).getInstances().size());

		HelloExample.startServer("S1");
		// Polls for up to 30 s until the center's push adds S1's instance, bringing the count to
		// two.
		assertTrue(ExampleTestSupport.await(
				() -> CacheManager.getInstance().queryService(HelloExample.SERVICE_NAME).getInstances().size() == 2));
	}

	@Test
	public void registrationAndHeartbeatsReachTheCenter() throws Exception {
		assertTrue(HelloExample.awaitRegistered(server));
		// one line of the center's output: the server's address and the service it registered
		Pattern heartbeat = Pattern.compile("heartbeat from .*address:" + Pattern.quote("127.0.0.1:" + serverPorts[0]) + ".*"
				+ Pattern.quote(HelloExample.SERVICE_NAME));
		assertTrue(ExampleTestSupport.await(() -> heartbeat.matcher(ExampleTestSupport.read(centerLog)).find()));
	}
}
