package com.torrinex.rtp.cluster.manager.zookeeper.election;

public interface LeaderElector {

    /**
     * Joins the election.
     */
    void initialize();
}
