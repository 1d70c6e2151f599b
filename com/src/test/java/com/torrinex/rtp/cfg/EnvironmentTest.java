/*
 * Runs a local Thrift register center on a free port and loads Environment from XML written to
 * temp files, from a classpath resource or from the rtp_config_path system property. One group of
 * tests checks which sections Environment asks from the center when centerEnable is true. Another
 * checks how server configuration answered by the center is merged into a known server or added as
 * a new one, and a last one checks that the local IP is detected when no configuration exists.
 * Environment is a singleton, so each test calls init again and sees only the configuration it
 * last loaded.
 */
package com.torrinex.rtp.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrinex.rtp.CommonConfInfo;
import com.torrinex.rtp.ReconnConfInfo;
import com.torrinex.rtp.RegisterServiceTestSupport;
import com.torrinex.rtp.ServerConfInfo;
import com.torrinex.rtp.TimerTaskConfInfo;
import com.torrinex.rtp.beans.ConfigInfo;
import com.torrinex.rtp.beans.ServerInfo;
import com.torrinex.rtp.core.control.MessageHeadProtocol;
import com.torrinex.rtp.utils.InetUtils;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.thrift.async.AsyncMethodCallback;
import org.apache.thrift.server.TServer;
import org.apache.thrift.transport.TNonblockingServerSocket;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class EnvironmentTest {
    /**
     * Started once for the class in startCenter and stopped in stopCenter; every test that enables
     * the center talks to this server.
     */
    private static TServer server;
    /**
     * A center element pointing at the running server; it can only be built after the socket is
     * bound, because the port is known only then.
     */
    private static String center;

    /** Answers the common configuration below; a server configuration with port 7000 and 3 IO threads. */
    static class Center extends RegisterServiceTestSupport {
        @Override
        public void queryCommonConf(String ip, AsyncMethodCallback<CommonConfInfo> resultHandler) {
            // Registry is enabled with 7, heartbeat is disabled with 9, client heartbeat is
            // enabled with 11 and reconnection is enabled with count 4. No monitor client is
            // answered at all, which missingSectionsAreFetchedFromTheCenter relies on.
            reply(resultHandler, new CommonConfInfo().setRegistry(new TimerTaskConfInfo(true, 7))
                    .setHeartbeat(new TimerTaskConfInfo(false, 9)).setClientHeartbeat(new TimerTaskConfInfo(true, 11))
                    .setReconnection(new ReconnConfInfo(true, 4)));
        }

        @Override
        public void queryServerConf(String serverName, String ip, AsyncMethodCallback<ServerConfInfo> resultHandler) {
            // Echoes the requested name and IP, so a server unknown locally comes back under its
            // own name with the caller's IP.
            reply(resultHandler, new ServerConfInfo().setName(serverName).setListenIP(ip).setPort(7000).setIOthreadcount(3));
        }

        /**
         * onComplete may throw a checked exception; routing it to onError means the waiting side
         * still learns of the failure instead of hanging.
         */
        private static <T> void reply(AsyncMethodCallback<T> handler, T response) {
            try {
                handler.onComplete(response);
            } catch (Exception e) {
                handler.onError(e);
            }
        }
    }

    @BeforeClass
    public static void startCenter() throws Exception {
        // Port 0 lets the operating system choose a free port, which is read back with getPort
        // when the center element is built.
        TNonblockingServerSocket socket = new TNonblockingServerSocket(new InetSocketAddress("127.0.0.1", 0));
        server = RegisterServiceTestSupport.serveTcp(socket, new Center().processor(), new MessageHeadProtocol.Factory());
        center = "<center ip=\"127.0.0.1\" port=\"" + socket.getPort() + "\" rpcUrl=\"127.0.0.1:" + socket.getPort() + "\"/>";
    }

    @AfterClass
    public static void stopCenter() {
        server.stop();
    }

    private static String write(String xml) throws Exception {
        File file = File.createTempFile("config", ".xml");
        // The temp configs are removed when the JVM exits, not after each test, so one run leaves
        // several files until then.
        file.deleteOnExit();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private static ConfigInfo config() {
        return Environment.getInstance().getConfigInfo();
    }

    @Test
    public void loadsFromFilePathClasspathAndProperty() throws Exception {
        // With centerEnable false nothing is fetched, so port 7001 can come only from the file.
        Environment.getInstance().init(write("<rtp centerEnable=\"false\"><server name=\"FromFile\" port=\"7001\"/></rtp>"));
        assertEquals(7001, config().getServerInfo("FromFile").getPort());

        // The classpath: prefix loads the test resource config.xml; these assertions expect port
        // 7911 for DefaultServer and two centers from it.
        Environment.getInstance().init("classpath:config.xml");
        assertEquals(7911, config().getServerInfo("DefaultServer").getPort());
        assertEquals(2, config().getCenterList().size());

        // init() with no argument reads the path from rtp_config_path. The property is cleared in
        // finally so that a failing init cannot leak it into later tests.
        System.setProperty("rtp_config_path", write("<rtp centerEnable=\"false\"><server name=\"FromProperty\"/></rtp>"));
        try {
            Environment.getInstance().init();
        } finally {
            System.clearProperty("rtp_config_path");
        }
        assertEquals("FromProperty", config().getServerList().get(0).getName());
    }

    @Test(timeout = 20000)
    public void missingSectionsAreFetchedFromTheCenter() throws Exception {
        // Only localInfo, center and monitor are given; the other sections missing here are
        // requested from Center.
        Environment.getInstance().init(write("<rtp centerEnable=\"true\"><localInfo ip=\"127.0.0.1\"/>" + center
                + "<monitor interval=\"3\"/></rtp>"));

        // The registry interval 7 comes from the center. The local monitor keeps 3. Heartbeat,
        // disabled in the answer, keeps the bean's interval 5 instead of 9. The monitor client,
        // absent from the answer, ends up enabled. Client heartbeat 11 and retry count 4 come from
        // the center.
        assertEquals(7, config().getRegistryList().get(0).getInterval());
        assertEquals("kept, not fetched", 3, config().getMonitor().getInterval());
        assertFalse(config().getHeartBeat().isEnable());
        assertEquals("disabled: the bean's interval", 5, config().getHeartBeat().getInterval());
        assertTrue("absent in the answer: enabled", config().getMonitorClient().isEnable());
        assertEquals(11, config().getHeartBeatClient().getInterval());
        assertEquals(4, config().getClientRetry().getCount());
    }

    @Test(timeout = 20000)
    public void serverConfigurationAddsNewServersAndFillsUnsetFields() throws Exception {
        // Every section is given locally, so only server configuration is left to fetch, and that
        // happens through the getServerCfg calls below.
        Environment.getInstance().init(write("<rtp centerEnable=\"true\"><localInfo ip=\"127.0.0.1\"/>" + center
                + "<server name=\"Known\" port=\"7001\"/><registry/><monitor/><heartBeat/><heartBeatClient/><monitorClient/></rtp>"));
        ServerInfo known = config().getServerInfo("Known");

        // Known exists locally and is updated in place; New is absent and is added to the server
        // list, which is why the list size becomes 2.
        CfgRegistryService.getInstance().getServerCfg("Known");
        CfgRegistryService.getInstance().getServerCfg("New");

        // The locally set port 7001 wins over the center's 7000. The unset IO thread count takes
        // 3. The listen IP is the localInfo address that Center echoes back.
        assertEquals("set locally: kept", 7001, known.getPort());
        assertEquals("unset: from the center", 3, known.getIOthreadcount());
        assertEquals("127.0.0.1", known.getListenIp());
        ServerInfo added = config().getServerInfo("New");
        assertEquals(7000, added.getPort());
        assertEquals("127.0.0.1", added.getListenIp());
        assertEquals(2, config().getServerList().size());
    }

    @Test
    public void localIpIsDetectedWithoutAConfiguration() {
        // With no configuration loaded, getLocalIp still answers, falling back to the address
        // InetUtils detects.
        Environment.getInstance().setConfigInfo(null);
        assertEquals(InetUtils.getLocalHostIp(), Environment.getInstance().getLocalIp());
    }
}
