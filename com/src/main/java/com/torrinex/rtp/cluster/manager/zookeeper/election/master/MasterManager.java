/*
 * Turns mastership changes reported by LeaderElectorImpl into creating or deleting the ephemeral
 * master node.
 */
package com.torrinex.rtp.cluster.manager.zookeeper.election.master;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes the master node while this node is master.
 */
public class MasterManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(MasterManager.class);
    private final MasterNodeFactory masterNodeFactory;

    public MasterManager(MasterNodeFactory masterNodeFactory) {
        this.masterNodeFactory = masterNodeFactory;
    }

    public void becomeMaster() {
        // A failure is only logged, so becomeMaster returns normally and the election listener
        // goes on as master without the node.
        try {
            masterNodeFactory.createMasterNode();
        } catch (Exception e) {
            LOGGER.error("create master node {} failed.", masterNodeFactory.getMasterPath(), e);
        }
    }

    public void resignMaster() {
        // Failures here are only logged as well, so the listener still finishes resigning.
        try {
            masterNodeFactory.deleteMasterNode();
        } catch (Exception e) {
            // without a connection the node goes with the session
            LOGGER.warn("delete master node {} failed: {}", masterNodeFactory.getMasterPath(), e.getMessage());
        }
    }
}
