package com.torrinex.rtp.example;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * The registry center stand-in as its own process (its configuration differs from the server's,
 * and Environment is one per JVM), the example's configuration with free ports, and waiting.
 */
final class ExampleTestSupport {

	private ExampleTestSupport() {
	}

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Starts the stand-in on 127.0.0.1:port, its output going to log, and waits until it accepts.
	 */
	static Process startCenter(int port, File log) throws Exception {
		String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		final Process center = new ProcessBuilder(java, "-cp", classpath, "com.torrinex.rtp.stubs.RegistryCenterStub",
				String.valueOf(port), "0").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
		Runtime.getRuntime().addShutdownHook(new Thread(center::destroyForcibly));
		if (!await(() -> {
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
				return true;
			} catch (IOException e) {
				return !center.isAlive();
			}
		}) || !center.isAlive()) {
			throw new IllegalStateException("registry center stand-in did not start: " + read(log));
		}
		return center;
	}

	static void stop(Process center) throws InterruptedException {
		if (center != null) {
			center.destroyForcibly().waitFor();
		}
	}

	/**
	 * Writes a config.xml: the center at centerPort, servers S0, S1, ... at serverPorts, intervals
	 * of 1 s, clientRetry with count retries.
	 */
	static String config(boolean centerEnable, int centerPort, int retries, int... serverPorts) throws IOException {
		StringBuilder xml = new StringBuilder("<rtp centerEnable=\"" + centerEnable + "\"><localInfo ip=\"127.0.0.1\"/>");
		for (int i = 0; i < serverPorts.length; i++) {
			xml.append("<server name=\"S" + i + "\" protocol=\"tcp\" listenIp=\"127.0.0.1\" port=\"" + serverPorts[i]
					+ "\" IOthreadcount=\"2\" workerthreadcount=\"2\" controllerPort=\"3511\"/>");
		}
		xml.append("<center rpcUrl=\"127.0.0.1:" + centerPort + "\"/><registry interval=\"1\"/><monitor interval=\"1\"/>"
				+ "<heartBeat interval=\"1\"/><monitorClient interval=\"1\"/><heartBeatClient interval=\"1\"/>"
				+ "<clientRetry enable=\"true\" count=\"" + retries + "\"/></rtp>");
		File file = File.createTempFile("example-config", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	/**
	 * Polls every 100 ms, up to 30 s (a center back from a restart is first backed off from).
	 */
	static boolean await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			if (condition.call()) {
				return true;
			}
			Thread.sleep(100);
		}
		return condition.call();
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
