/*
 * Holds process-wide ZooKeeper settings in one shared instance and turns them into connected
 * Curator clients. The setters must run before createZkDao, because each call reads the current
 * ensemble and timeouts, then builds, starts and waits on a fresh client, which it wraps in a
 * ZookeeperOperations.
 */
package com.torrinex.rtp.cluster.manager.zookeeper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds ZooKeeper clients for the configured ensemble. Each createZkDao() opens a new client
 * (and so a new session).
 */
public class ZkClientFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(ZkClientFactory.class);
    private static final ZkClientFactory INSTANCE = new ZkClientFactory();

    /**
     * Volatile, so a value set on one thread is seen by createZkDao on another. It has no default,
     * unlike the timeouts below.
     */
    private volatile String ensemble;
    /**
     * In milliseconds. It is also the longest createZkDao waits for the first connection.
     */
    private volatile int connectionTimeout = 15000;
    private volatile int sessionTimeout = 60000;

    public static ZkClientFactory getInstance() {
        return INSTANCE;
    }

    public void setEnsemble(String ensemble) {
        this.ensemble = ensemble;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    /**
     * Connects to the ensemble; throws when no connection is made within the connection timeout.
     */
    public ZookeeperOperations createZkDao() throws Exception {
        // Curator retries a failed operation up to 3 times, with growing, randomized sleeps that
        // start from 1000 ms.
        CuratorFramework client = CuratorFrameworkFactory.builder()
                .connectString(ensemble)
                .connectionTimeoutMs(connectionTimeout)
                .sessionTimeoutMs(sessionTimeout)
                .retryPolicy(new ExponentialBackoffRetry(1000, 3))
                .build();
        client.start();
        if (!client.blockUntilConnected(connectionTimeout, TimeUnit.MILLISECONDS)) {
            // Closing stops the started client from going on trying to connect in the background.
            client.close();
            throw new IOException("no connection to " + ensemble + " within " + connectionTimeout + " ms");
        }
        LOGGER.info("connected to zookeeper {}", ensemble);
        return new ZookeeperOperations(client);
    }
}
