/*
 * Wraps one started Curator client, and so one session; ElectionStateFactory and MasterNodeFactory
 * reach ZooKeeper through getClient().
 */
package com.torrinex.rtp.cluster.manager.zookeeper;

import org.apache.curator.framework.CuratorFramework;

/**
 * One connected ZooKeeper client (one session).
 */
public class ZookeeperOperations {
    private final CuratorFramework client;

    public ZookeeperOperations(CuratorFramework client) {
        this.client = client;
    }

    public CuratorFramework getClient() {
        return client;
    }
}
