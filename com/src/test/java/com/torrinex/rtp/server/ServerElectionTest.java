/*
 * Runs an in-process ZooKeeper and a configuration with two servers named ha that share it, plus
 * one named nozk whose zkUrl points at a free port with nothing behind it. The first test starts
 * both ha servers and waits until one serves. It checks that only that one answers ping and writes
 * its ID into the master node, then expires its ZooKeeper session. It then waits for the standby
 * to serve and publish while the old master stops serving and accepting. The second test checks
 * that a server that cannot reach ZooKeeper serves anyway. Reflection reads each server's private
 * zkDao to reach its Curator client.
 */
package com.torrinex.rtp.server;

import static com.torrinex.rtp.RegisterServiceTestSupport.SERVICE;
import static com.torrinex.rtp.RegisterServiceTestSupport.accepts;
import static com.torrinex.rtp.RegisterServiceTestSupport.freePort;
import static com.torrinex.rtp.RegisterServiceTestSupport.pingTcp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrinex.rtp.RegisterService;
import com.torrinex.rtp.RegisterServiceTestSupport;
import com.torrinex.rtp.cfg.Environment;
import com.torrinex.rtp.cluster.manager.zookeeper.ZookeeperOperations;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.apache.curator.test.TestingServer;
import org.apache.thrift.async.TAsyncClientManager;
import org.apache.zookeeper.KeeperException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServerElectionTest {
    private static TestingServer zk;
    private static final TAsyncClientManager manager = new TAsyncClientManager();

    private static String server(String name, int port, String zkUrl) {
        return "<server name=\"" + name + "\" protocol=\"tcp\" listenIp=\"127.0.0.1\" port=\"" + port
                + "\" IOthreadcount=\"2\" workerthreadcount=\"2\" controllerPort=\"3511\" zkUrl=\"" + zkUrl + "\"/>";
    }

    @BeforeClass
    public static void configure() throws Exception {
        // TestingServer starts an in-process ZooKeeper on a free port, and its connect string goes
        // into both ha entries.
        zk = new TestingServer();
        RegisterServiceTestSupport.initConfig("<rtp centerEnable=\"false\">"
                + server("ha", freePort(), zk.getConnectString()) + server("ha", freePort(), zk.getConnectString())
                + server("nozk", freePort(), "127.0.0.1:" + freePort()) + "</rtp>");
    }

    @AfterClass
    public static void stopZooKeeper() throws Exception {
        manager.stop();
        zk.close();
    }

    /** A server of the configuration's index-th server entry, serving the test processor. */
    private static Server serve(int index) {
        // The index follows the order of the server entries in the configuration: 0 and 1 are ha,
        // and 2 is nozk.
        Server server = new Server(Environment.getInstance().getConfigInfo().getServerList().get(index));
        server.init();
        server.registerProcessor(new RegisterService.AsyncProcessor<RegisterServiceTestSupport>(new RegisterServiceTestSupport()));
        server.serve();
        return server;
    }

    /**
     * Polls every 50 ms and fails after 20 seconds; a condition that throws ends the test with
     * that exception.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("condition not reached in time");
            Thread.sleep(50);
        }
    }

    private static ZookeeperOperations zkDao(Server server) throws Exception {
        Field field = Server.class.getDeclaredField("zkDao");
        field.setAccessible(true);
        return (ZookeeperOperations) field.get(server);
    }

    /** True when the master node names this server (read through its own session). */
    private static boolean published(Server server) throws Exception {
        // A missing master node counts as not published, while other ZooKeeper errors end the
        // test.
        try {
            byte[] data = zkDao(server).getClient().getData().forPath("/rtp/services/ha/master");
            return server.getServerID().equals(new String(data, StandardCharsets.UTF_8));
        } catch (KeeperException.NoNodeException e) {
            return false;
        }
    }

    @Test(timeout = 60000)
    public void onlyTheElectedServerServesAndTheOtherTakesOverWhenItsSessionEnds() throws Exception {
        Server a = serve(0);
        Server b = serve(1);
        await(() -> a.isServing() || b.isServing());
        // The pause gives the second server time to start serving too if it were going to, so the
        // standby check below runs after things settle.
        Thread.sleep(500);
        final Server master = a.isServing() ? a : b;
        final Server standby = a.isServing() ? b : a;
        assertFalse(standby.isServing());
        assertEquals(1, pingTcp(manager, master.getServerInfo().getPort(), SERVICE).getPort());
        // The standby must not even accept connections on its port, not just decline calls.
        assertFalse(accepts(standby.getServerInfo().getPort()));
        await(() -> published(master));

        // the master's session expires, as after a lost connection
        zkDao(master).getClient().getZookeeperClient().getZooKeeper().getTestable().injectSessionExpiration();
        // After the expiry, the standby is expected to win the election and start serving.
        await(standby::isServing);
        assertEquals(1, pingTcp(manager, standby.getServerInfo().getPort(), SERVICE).getPort());
        await(() -> published(standby));
        // The old master must both stop serving and close its listening port.
        await(() -> !master.isServing() && !accepts(master.getServerInfo().getPort()));
        // Only the new master is stopped here; the old one was already checked to have stopped
        // serving.
        standby.stop0();
    }

    @Test(timeout = 30000)
    public void unreachableZooKeeperServesAnyway() throws Exception {
        Server server = serve(2);
        // Checked right after serve returns, with no election wait, because ZooKeeper cannot be
        // reached.
        assertTrue(server.isServing());
        assertEquals(1, pingTcp(manager, server.getServerInfo().getPort(), SERVICE).getPort());
        server.stop0();
    }
}
