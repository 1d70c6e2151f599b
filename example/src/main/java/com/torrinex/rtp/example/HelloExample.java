package com.torrinex.rtp.example;

import com.torrinex.rtp.cfg.Environment;
import com.torrinex.rtp.server.Server;
import com.torrinex.rtp.server.ServerFactory;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.async.AsyncMethodCallback;

/**
 * The example program: loads config.xml, starts server "HelloServer" with HelloService (the server
 * registers it with the registry center), then finds the service through the center and calls it.
 */
public class HelloExample {

	public static final String SERVICE_NAME = HelloService.class.getName();

	/**
	 * The service implementation.
	 */
	public static class HelloHandler implements HelloService.AsyncIface {
		@Override
		public void hello(String name, AsyncMethodCallback<String> resultHandler) {
			try {
				resultHandler.onComplete("hello, " + name);
			} catch (Exception e) {
				resultHandler.onError(e);
			}
		}
	}

	/**
	 * Starts the server of that name in config.xml; once started it registers its services.
	 */
	public static Server startServer(String serverName) {
		Server server = ServerFactory.getInstance().createServer(serverName);
		server.registerProcessor(SERVICE_NAME, new HelloService.AsyncProcessor<HelloHandler>(new HelloHandler()));
		server.serve();
		return server;
	}

	/**
	 * Waits up to 10 s until the center has accepted the server's registration.
	 */
	public static boolean awaitRegistered(Server server) throws InterruptedException {
		for (int i = 0; i < 100 && !server.getMonitorServiceNames().contains(SERVICE_NAME); i++) {
			Thread.sleep(100);
		}
		return server.getMonitorServiceNames().contains(SERVICE_NAME);
	}

	/**
	 * Calls hello and waits up to 10 s for the answer.
	 */
	public static String call(HelloService.AsyncIface client, String name) throws Exception {
		final CompletableFuture<String> answer = new CompletableFuture<String>();
		client.hello(name, new AsyncMethodCallback<String>() {
			@Override
			public void onComplete(String response) {
				answer.complete(response);
			}

			@Override
			public void onError(Exception exception) {
				answer.completeExceptionally(exception);
			}
		});
		return answer.get(10, TimeUnit.SECONDS);
	}

	public static void main(String[] args) {
		try {
			Environment.getInstance().init();
			Server server = startServer("HelloServer");
			System.out.println("server HelloServer registered with the center: " + awaitRegistered(server));
			HelloService.AsyncIface client = new HelloClientFactory().create(null);
			for (String name : args.length > 0 ? args : new String[] { "world", "center", "" }) {
				System.out.println("hello(\"" + name + "\") -> \"" + call(client, name) + "\"");
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		// the client and server threads would keep running
		System.exit(0);
	}
}
