package com.torrinex.rtp.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrinex.rtp.cfg.Environment;
import com.torrinex.rtp.client.CacheManager;
import com.torrinex.rtp.jms.beans.Service;
import com.torrinex.rtp.server.Server;

import java.io.File;

import org.junit.Test;

/**
 * The client's heartbeat to the center subscribes again once the center is back.
 */
public class CenterRestartTest {

	@Test
	public void clientHeartbeatResubscribesAfterTheCenterRestarts() throws Exception {
		int centerPort = ExampleTestSupport.freePort();
		File centerLog = File.createTempFile("center", ".log");
		Process center = ExampleTestSupport.startCenter(centerPort, centerLog);
		try {
			Environment.getInstance().init(ExampleTestSupport.config(true, centerPort, 2, ExampleTestSupport.freePort()));
			Server server = HelloExample.startServer("S0");
			assertTrue(HelloExample.awaitRegistered(server));
			assertEquals("hello, before", HelloExample.call(new HelloClientFactory().create(null), "before"));

			ExampleTestSupport.stop(center);
			// the client forgets the instance; its heartbeat (every 1 s) fails while the center is down
			CacheManager.getInstance().addService(HelloExample.SERVICE_NAME, new Service(HelloExample.SERVICE_NAME));
			Thread.sleep(1500);
			center = ExampleTestSupport.startCenter(centerPort, centerLog);
			// the new center knows no provider until the server registers again
			server.startRegister(server.getServiceNames());

			assertTrue(ExampleTestSupport.await(
					() -> CacheManager.getInstance().queryService(HelloExample.SERVICE_NAME).getInstances().size() == 1));
		} finally {
			ExampleTestSupport.stop(center);
		}
	}
}
