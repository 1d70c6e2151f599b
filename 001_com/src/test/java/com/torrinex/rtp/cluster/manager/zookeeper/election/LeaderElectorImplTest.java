package com.torrinex.rtp.cluster.manager.zookeeper.election;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrinex.rtp.cluster.manager.zookeeper.ZkClientFactory;
import com.torrinex.rtp.cluster.manager.zookeeper.ZookeeperOperations;
import com.torrinex.rtp.cluster.manager.zookeeper.election.master.MasterManager;
import com.torrinex.rtp.cluster.manager.zookeeper.election.master.MasterNodeFactory;
import com.torrinex.rtp.cluster.manager.zookeeper.election.master.ServiceMetaDataProvider;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.KeeperException;
import org.junit.Test;

public class LeaderElectorImplTest {

    /** A candidate wired as Server.serve wires it. */
    static class Node implements MasterElectionTarget {
        final ZookeeperOperations zkDao;
        final String address;
        volatile boolean running;

        Node(ZookeeperOperations zkDao, String address) {
            this.zkDao = zkDao;
            this.address = address;
            ElectionStateFactory state = new ElectionStateFactory(zkDao, "/rtp/services", "srv");
            MasterNodeFactory nodes = new MasterNodeFactory(zkDao, "/rtp/services", "srv", new ServiceMetaDataProvider(address));
            new LeaderElectorImpl(zkDao, state, this, new MasterManager(nodes), false).initialize();
        }

        public void start() { running = true; }
        public void stop() { running = false; }
        public boolean isRunning() { return running; }

        /** True when the master node names this node (read through this node's session). */
        boolean published() throws Exception {
            try {
                byte[] data = zkDao.getClient().getData().forPath("/rtp/services/srv/master");
                return address.equals(new String(data, StandardCharsets.UTF_8));
            } catch (KeeperException.NoNodeException e) {
                return false;
            }
        }
    }

    private static ZookeeperOperations connect(String ensemble) throws Exception {
        ZkClientFactory factory = ZkClientFactory.getInstance();
        factory.setConnectionTimeout(2000);
        factory.setSessionTimeout(2000);
        factory.setEnsemble(ensemble);
        return factory.createZkDao();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("condition not reached in time");
            Thread.sleep(50);
        }
    }

    @Test(timeout = 60000)
    public void onlyOneServesAndTheOtherTakesOverWhenItsSessionEnds() throws Exception {
        try (TestingServer zk = new TestingServer()) {
            Node a = new Node(connect(zk.getConnectString()), "127.0.0.1:1001");
            Node b = new Node(connect(zk.getConnectString()), "127.0.0.1:1002");
            await(() -> a.running || b.running);
            Node master = a.running ? a : b;
            Node standby = a.running ? b : a;
            await(master::published);
            Thread.sleep(500);
            assertTrue(master.running && !standby.running);

            master.zkDao.getClient().close();
            await(() -> standby.running);
            await(standby::published);
            standby.zkDao.getClient().close();
        }
    }

    @Test(timeout = 20000)
    public void unreachableZooKeeperFailsWithinConnectionTimeout() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        long start = System.currentTimeMillis();
        try {
            connect("127.0.0.1:" + port);
            fail("connected to nothing");
        } catch (Exception expected) {
            assertTrue(System.currentTimeMillis() - start < 10000);
        }
    }
}
