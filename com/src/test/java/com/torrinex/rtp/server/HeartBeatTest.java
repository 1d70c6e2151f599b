/*
 * Starts a fake center that accepts registrations and answers ping with the address of a local UDP
 * socket, then configures and serves a real Server with heartbeats enabled at interval 1. It reads
 * datagrams from that socket until a heartbeat lists a provider. It then checks the four-byte
 * prefix, the server's address and the single registered service. The ten-second socket timeout
 * makes a missing heartbeat fail the receive instead of hanging until the test timeout.
 */
package com.torrinex.rtp.server;

import static com.torrinex.rtp.RegisterServiceTestSupport.SERVICE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.torrinex.rtp.Address;
import com.torrinex.rtp.EnumRegisterResult;
import com.torrinex.rtp.HeartBeatInfo;
import com.torrinex.rtp.ProviderInfo;
import com.torrinex.rtp.RegisterService;
import com.torrinex.rtp.RegisterServiceTestSupport;
import com.torrinex.rtp.core.control.MessageHeadProtocol;
import com.torrinex.rtp.utils.RtpSerializeUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import org.apache.thrift.transport.TNonblockingServerSocket;
import org.junit.Test;

public class HeartBeatTest {

    @Test(timeout = 30000)
    public void servingServerSendsHeartBeatsToTheAddressTheCenterAnswers() throws Exception {
        RegisterServiceTestSupport center = new RegisterServiceTestSupport();
        center.registerResult = EnumRegisterResult.RegisterResultSuccess;
        TNonblockingServerSocket socket = new TNonblockingServerSocket(new InetSocketAddress("127.0.0.1", 0));
        RegisterServiceTestSupport.serveTcp(socket, center.processor(), new MessageHeadProtocol.Factory());
        // The listening port is fixed in advance so the heartbeat's reported address can be
        // predicted.
        int port = RegisterServiceTestSupport.freePort();
        RegisterServiceTestSupport.initConfig("<rtp centerEnable=\"true\">"
                + "<server name=\"srv\" protocol=\"tcp\" listenIp=\"127.0.0.1\" port=\"" + port
                + "\" IOthreadcount=\"2\" workerthreadcount=\"2\" controllerPort=\"3511\"/>"
                + "<center rpcUrl=\"127.0.0.1:" + socket.getPort() + "\"/>"
                + "<registry/><monitor enable=\"false\"/><heartBeat enable=\"true\" interval=\"1\"/>"
                + "<heartBeatClient enable=\"false\"/><monitorClient enable=\"false\"/><clientRetry/></rtp>");

        try (DatagramSocket listener = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            listener.setSoTimeout(10000);
            // Set before the server starts, so the address the center answers is already the UDP
            // listener's.
            center.pingAddress = new Address("127.0.0.1", listener.getLocalPort());
            Server server = ServerFactory.getInstance().createServer("srv");
            // The processor gives the server one service to register, which later appears as the
            // single provider.
            server.registerProcessor(new RegisterService.AsyncProcessor<RegisterServiceTestSupport>(center));
            server.serve();

            // heartbeats name the services once they are registered
            List<ProviderInfo> providers;
            HeartBeatInfo heartBeat;
            byte[] data;
            do {
                DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
                listener.receive(packet);
                // Copies only the received bytes out of the 65536-byte buffer.
                data = Arrays.copyOf(packet.getData(), packet.getLength());
                // The first four bytes are a prefix, checked below; the rest is the serialized
                // HeartBeatInfo.
                heartBeat = (HeartBeatInfo) RtpSerializeUtils.deserialize(Arrays.copyOfRange(data, 4, data.length), HeartBeatInfo.class);
                providers = heartBeat.getProviderInfos();
            } while (providers.isEmpty());
            server.stop();

            assertArrayEquals(new byte[] {1, 0, 0, 0}, Arrays.copyOf(data, 4));
            assertEquals("127.0.0.1:" + port, heartBeat.getAddress());
            assertEquals(1, providers.size());
            assertEquals(SERVICE, providers.get(0).getServiceId());
            assertEquals(1, providers.get(0).getStatus());
        }
    }
}
