package com.torrinex.rtp.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrinex.rtp.beans.URL;
import com.torrinex.rtp.cfg.Environment;
import com.torrinex.rtp.core.ContextHelper;
import com.torrinex.rtp.server.Server;
import com.torrinex.rtp.server.ServerFactory;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import org.apache.thrift.transport.TTransportException;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HelloService at a fixed url (isDirect), without the center: pooled connections and retries.
 */
public class DirectCallTest {
	private static final List<Integer> clientPorts = new CopyOnWriteArrayList<Integer>();
	private static Server server;
	private static URL url;

	@BeforeClass
	public static void start() throws Exception {
		int port = ExampleTestSupport.freePort();
		Environment.getInstance().init(ExampleTestSupport.config(false, ExampleTestSupport.freePort(), 1, port));
		server = ServerFactory.getInstance().createServer("S0");
		// answers as the example does, and records the client port of each call
		server.registerProcessor(HelloExample.SERVICE_NAME, new HelloService.AsyncProcessor<HelloService.AsyncIface>((name, answer) -> {
			clientPorts.add(((SocketChannel) ContextHelper.getChannel()).socket().getPort());
			new HelloExample.HelloHandler().hello(name, answer);
		}));
		server.serve();
		url = new URL("tcp://127.0.0.1:" + port);
	}

	@Test
	public void callsAFixedUrlOverAPooledConnection() throws Exception {
		HelloService.AsyncIface client = new HelloClientFactory().create(url);
		clientPorts.clear();
		assertEquals("hello, one", HelloExample.call(client, "one"));
		assertEquals("hello, two", HelloExample.call(client, "two"));
		assertEquals(2, clientPorts.size());
		assertEquals("the second call reuses the first one's connection", clientPorts.get(0), clientPorts.get(1));
	}

	@Test
	public void aCallFailingOnItsConnectionIsRetriedUnlessClientRetryIsZero() throws Exception {
		HelloService.AsyncIface retrying = new HelloClientFactory().create(url);
		Environment.getInstance().getConfigInfo().getClientRetry().setCount(0);
		HelloService.AsyncIface once = new HelloClientFactory().create(url);
		assertEquals("hello, a", HelloExample.call(retrying, "a"));
		assertEquals("hello, b", HelloExample.call(once, "b"));

		// the server closes the connections both clients keep in their pools
		server.stop0();
		Thread.sleep(500);
		server.serve();

		assertEquals("hello, again", HelloExample.call(retrying, "again"));
		try {
			HelloExample.call(once, "again");
			fail("no retry expected");
		} catch (ExecutionException e) {
			assertTrue(e.getCause().toString(), e.getCause() instanceof IOException || e.getCause() instanceof TTransportException);
		}
	}
}
