/*
 * Builds one configuration that lists two fake centers, each on its own port and answering ping
 * with that port, so a ping reveals which center the proxy is using. The test finds the current
 * center, checks that a refused registration keeps it, then stops that center's server. It then
 * pings until the other center's port answers.
 */
package com.torrinex.rtp.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torrinex.rtp.Address;
import com.torrinex.rtp.ProviderInfo;
import com.torrinex.rtp.RegisterInfo;
import com.torrinex.rtp.RegisterServiceTestSupport;
import com.torrinex.rtp.core.control.MessageHeadProtocol;

import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.apache.thrift.server.TServer;
import org.apache.thrift.transport.TNonblockingServerSocket;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two configured centers; each answers ping with its own port and refuses registrations. When the
 * current one closes its connections, RegisterCenterProxy moves to the other.
 */
public class RegisterCenterSwitchTest {
    private static final TServer[] SERVERS = new TServer[2];
    private static final int[] PORTS = new int[2];

    @BeforeClass
    public static void startCenters() throws Exception {
        StringBuilder xml = new StringBuilder("<rtp centerEnable=\"false\">");
        for (int i = 0; i < 2; i++) {
            TNonblockingServerSocket socket = new TNonblockingServerSocket(new InetSocketAddress("127.0.0.1", 0));
            PORTS[i] = socket.getPort();
            RegisterServiceTestSupport center = new RegisterServiceTestSupport();
            // Ping answers with this address, so the returned port identifies the center that
            // served the call.
            center.pingAddress = new Address("127.0.0.1", PORTS[i]);
            SERVERS[i] = RegisterServiceTestSupport.serveTcp(socket, center.processor(), new MessageHeadProtocol.Factory());
            xml.append("<center ip=\"127.0.0.1\" port=\"").append(PORTS[i]).append("\" rpcUrl=\"127.0.0.1:").append(PORTS[i]).append("\"/>");
        }
        RegisterServiceTestSupport.initConfig(xml.append("</rtp>").toString());
    }

    @AfterClass
    public static void stopCenters() {
        for (TServer server : SERVERS) {
            server.stop();
        }
    }

    @Test(timeout = 30000)
    public void switchesToTheOtherCenterWhenThePeerCloses() throws Exception {
        RegisterCenterProxy proxy = RegisterCenterProxy.getInstance();
        // Either center may be picked first, so the test learns which from the ping reply.
        int current = proxy.ping().getPort() == PORTS[0] ? 0 : 1;
        // a refused call is an answer: the connection was not closed by the peer, the center stays
        try {
            proxy.registerProviders(new RegisterInfo().setProviderInfos(new ArrayList<ProviderInfo>()));
            fail("the center refuses");
        } catch (Exception expected) {
        }
        assertEquals(PORTS[current], proxy.ping().getPort());

        // Stopping the server closes the proxy's connection from the peer side, which the proxy is
        // expected to treat as a reason to switch.
        SERVERS[current].stop();
        int answeredBy = -1;
        long deadline = System.currentTimeMillis() + 15000;
        // Pings throw while the proxy reconnects; each failure waits 50 ms, and after 15 seconds
        // the loop gives up and leaves the assertion to report it.
        while (answeredBy != PORTS[1 - current] && System.currentTimeMillis() < deadline) {
            try {
                answeredBy = proxy.ping().getPort();
            } catch (Exception stillSwitching) {
                Thread.sleep(50);
            }
        }
        assertEquals(PORTS[1 - current], answeredBy);
    }
}
