// Stand-in for the registry center (another program, not part of this project).
package com.torrinex.rtp.stubs;

import com.torrinex.rtp.Address;
import com.torrinex.rtp.HeartBeatInfo;
import com.torrinex.rtp.RegisterService;
import com.torrinex.rtp.beans.ConfigInfo;
import com.torrinex.rtp.beans.ServerInfo;
import com.torrinex.rtp.cfg.Environment;
import com.torrinex.rtp.server.Server;
import com.torrinex.rtp.server.ServerFactory;
import com.torrinex.rtp.utils.RtpSerializeUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the registry center (not the real center): serves RegisterService on the
 * project's own Server and prints the UDP heartbeats it receives.
 * <p>
 * Arguments, all optional: {@code [port [heartbeatPort [settingsFile]]]}. port overrides the port
 * of the first {@code <server>} of its config.xml (the {@code rtp_config_path} system property, by
 * default {@code com/torrinex/rtp/stubs/config.xml} on the classpath); heartbeatPort overrides
 * {@code heartbeat.port} of the settings file (by default {@code registry-stub.properties} beside
 * that config.xml); 0 picks a free port. Its resources sit in its package, so a config.xml of a
 * program on the same classpath is not taken for its own.
 */
public class RegistryCenterStub {
	private static final Logger LOGGER = LoggerFactory.getLogger(RegistryCenterStub.class);

	private static final String CONFIG = "classpath:com/torrinex/rtp/stubs/config.xml";

	private static final String SETTINGS = "registry-stub.properties";

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (InputStream in = args.length > 2 ? new FileInputStream(args[2])
				: RegistryCenterStub.class.getResourceAsStream(SETTINGS)) {
			settings.load(in);
		}
		Environment.getInstance().init(System.getProperty("rtp_config_path", CONFIG));
		ConfigInfo config = Environment.getInstance().getConfigInfo();
		if (config == null) {
			throw new IllegalStateException("no configuration loaded");
		}
		ServerInfo serverInfo = config.getServerInfo(config.getDefaultServerName());
		if (args.length > 0) {
			serverInfo.setPort(Integer.parseInt(args[0]));
		}
		int heartBeatPort = Integer.parseInt(args.length > 1 ? args[1] : settings.getProperty("heartbeat.port").trim());

		// heartbeats arrive on the server's listen address; a wildcard one is answered with the local ip
		String ip = serverInfo.getListenIp();
		DatagramSocket socket = new DatagramSocket(new InetSocketAddress(ip, heartBeatPort));
		String pingIp = socket.getLocalAddress().isAnyLocalAddress() ? Environment.getInstance().getLocalIp()
				: socket.getLocalAddress().getHostAddress();
		Address heartBeatAddress = new Address(pingIp, socket.getLocalPort());

		Server server = ServerFactory.getInstance().createServer(serverInfo.getName());
		server.registerProcessor(RegisterService.class.getName(),
				new RegisterService.AsyncProcessor<RegistryHandler>(new RegistryHandler(settings, heartBeatAddress)));
		server.serve();
		LOGGER.info("registry center stand-in: RegisterService on {}:{}, heartbeats on udp {}:{}", ip, serverInfo.getPort(),
				pingIp, heartBeatAddress.getPort());
		receiveHeartBeats(socket);
	}

	/**
	 * Datagram: first byte 1, three zero bytes, then a HeartBeatInfo (RtpSerializeUtils).
	 */
	private static void receiveHeartBeats(DatagramSocket socket) throws Exception {
		byte[] buf = new byte[65536];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			socket.receive(packet);
			if (packet.getLength() < 4 || buf[0] != 1) {
				LOGGER.warn("ignored datagram of {} bytes from {}", packet.getLength(), packet.getSocketAddress());
				continue;
			}
			try {
				HeartBeatInfo info = (HeartBeatInfo) RtpSerializeUtils.deserialize(Arrays.copyOfRange(buf, 4, packet.getLength()),
						HeartBeatInfo.class);
				LOGGER.info("heartbeat from {}: {}", packet.getSocketAddress(), info);
			} catch (Exception e) {
				LOGGER.warn("bad heartbeat from {}", packet.getSocketAddress(), e);
			}
		}
	}
}
