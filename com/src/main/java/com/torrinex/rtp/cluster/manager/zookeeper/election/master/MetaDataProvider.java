package com.torrinex.rtp.cluster.manager.zookeeper.election.master;

/**
 * Data written into the master node.
 */
public interface MetaDataProvider {

    byte[] getMetaData();
}
