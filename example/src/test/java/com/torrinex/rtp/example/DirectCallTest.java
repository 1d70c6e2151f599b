package com.torrinex.rtp.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrinex.rtp.beans.URL;
import com.torrinex.rtp.cfg.Environment;
import com.torrinex.rtp.client.callers.RetryingCaller;
import com.torrinex.rtp.core.ContextHelper;
import com.torrinex.rtp.server.Server;
import com.torrinex.rtp.server.ServerFactory;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.thrift.TException;
import org.apache.thrift.async.AsyncMethodCallback;
import org.apache.thrift.transport.TTransportException;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HelloService at a fixed url (isDirect), without the center: pooled connections and retries.
 */
public class DirectCallTest {
	private static final List<Integer> clientPorts = new CopyOnWriteArrayList<Integer>();
	private static final AtomicInteger drops = new AtomicInteger();
	private static volatile String user;
	private static Server server;
	private static URL url;

	@BeforeClass
	public static void start() throws Exception {
		int port = ExampleTestSupport.freePort();
		Environment.getInstance().init(ExampleTestSupport.config(false, ExampleTestSupport.freePort(), 1, port));
		server = ServerFactory.getInstance().createServer("S0");
		// answers as the example does, and records the client port of each call; while drops is
		// positive, it closes the call's connection instead of answering
		server.registerProcessor(HelloExample.SERVICE_NAME, new HelloService.AsyncProcessor<HelloService.AsyncIface>((name, answer) -> {
			SocketChannel channel = (SocketChannel) ContextHelper.getChannel();
			if (drops.getAndDecrement() > 0) {
				try {
					channel.close();
				} catch (IOException e) {
					throw new TException(e);
				}
				return;
			}
			clientPorts.add(channel.socket().getPort());
			user = ContextHelper.getHeader("user");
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

		ContextHelper.addHeader("user", "carol");
		try {
			assertEquals("hello, again", HelloExample.call(retrying, "again"));
		} finally {
			ContextHelper.clear();
		}
		assertEquals("the retry carries its caller's headers", "carol", user);
		try {
			HelloExample.call(once, "again");
			fail("no retry expected");
		} catch (ExecutionException e) {
			assertTrue(e.getCause().toString(), e.getCause() instanceof IOException || e.getCause() instanceof TTransportException);
		}
	}

	@Test(timeout = 60000)
	public void retryWaitingForAPooledConnectionLetsTheOtherCallsFinish() throws Exception {
		Environment.getInstance().getConfigInfo().getClientRetry().setCount(3);
		HelloService.AsyncIface client = new HelloClientFactory().create(url);
		// The server closes the connections of the first 2 calls; the third waits for one of the
		// pool's 2. The failure callback logs each retry on the select thread before the retry
		// takes a connection; held there until the third call has the freed one, the retry finds
		// both in use, with calls that only the select thread can finish.
		CountDownLatch thirdTaken = new CountDownLatch(1);
		AppenderSkeleton pause = new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				try {
					thirdTaken.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}

			@Override
			public void close() {
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}
		};
		Logger.getLogger(RetryingCaller.class).addAppender(pause);
		try {
			drops.set(2);
			List<CompletableFuture<String>> answers = new ArrayList<CompletableFuture<String>>();
			for (int i = 0; i < 3; i++) {
				CompletableFuture<String> answer = new CompletableFuture<String>();
				client.hello("caller " + i, new AsyncMethodCallback<String>() {
					@Override
					public void onComplete(String response) {
						answer.complete(response);
					}

					@Override
					public void onError(Exception exception) {
						answer.completeExceptionally(exception);
					}
				});
				answers.add(answer);
			}
			thirdTaken.countDown();
			for (int i = 0; i < 3; i++) {
				assertEquals("hello, caller " + i, answers.get(i).get(10, TimeUnit.SECONDS));
			}
		} finally {
			Logger.getLogger(RetryingCaller.class).removeAppender(pause);
		}
	}
}
