package com.torrinex.rtp.cluster.manager.zookeeper.election;

/**
 * What runs only while this node is master.
 */
public interface MasterElectionTarget {

    void start();

    void stop();

    boolean isRunning();
}
