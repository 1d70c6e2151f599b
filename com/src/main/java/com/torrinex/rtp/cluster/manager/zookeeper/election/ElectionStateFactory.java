/*
 * Fixes the election path of one server name and makes unstarted leader latches on it, which
 * LeaderElectorImpl then starts.
 */
package com.torrinex.rtp.cluster.manager.zookeeper.election;

import com.torrinex.rtp.cluster.manager.zookeeper.ZookeeperOperations;

import org.apache.curator.framework.recipes.leader.LeaderLatch;

/**
 * Election state of one server name: a leader latch at basePath/name/election.
 */
public class ElectionStateFactory {
    private final ZookeeperOperations zkDao;
    private final String electionPath;

    public ElectionStateFactory(ZookeeperOperations zkDao, String basePath, String name) {
        this.zkDao = zkDao;
        // For example, basePath "/rtp" and name "order" give "/rtp/order/election".
        this.electionPath = basePath + "/" + name + "/election";
    }

    public LeaderLatch createLeaderLatch() {
        // Makes a new latch on each call; the caller starts it.
        return new LeaderLatch(zkDao.getClient(), electionPath);
    }

    public String getElectionPath() {
        return electionPath;
    }
}
