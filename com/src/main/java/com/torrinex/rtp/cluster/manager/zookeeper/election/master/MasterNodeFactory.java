/*
 * Creates and removes the ephemeral master node at basePath/name/master, for example
 * "/rtp/order/master". The node holds the bytes from the MetaDataProvider, and MasterManager calls
 * it on each mastership change.
 */
package com.torrinex.rtp.cluster.manager.zookeeper.election.master;

import com.torrinex.rtp.cluster.manager.zookeeper.ZookeeperOperations;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;

/**
 * The master node basePath/name/master: ephemeral, its data is the master's metadata.
 */
public class MasterNodeFactory {
    private final ZookeeperOperations zkDao;
    private final String masterPath;
    private final MetaDataProvider metaDataProvider;

    public MasterNodeFactory(ZookeeperOperations zkDao, String basePath, String name, MetaDataProvider metaDataProvider) {
        this.zkDao = zkDao;
        this.masterPath = basePath + "/" + name + "/master";
        this.metaDataProvider = metaDataProvider;
    }

    /**
     * Replaces any master node left behind with one of this session.
     */
    public void createMasterNode() throws Exception {
        // An ephemeral node from an earlier session lasts until that session expires, and create
        // would fail on it with NodeExists. Deleting it first lets this session take the path.
        deleteMasterNode();
        // Missing parent nodes are made as containers. The node disappears when this session ends.
        zkDao.getClient().create().creatingParentContainersIfNeeded().withMode(CreateMode.EPHEMERAL)
                .forPath(masterPath, metaDataProvider.getMetaData());
    }

    public void deleteMasterNode() throws Exception {
        CuratorFramework client = zkDao.getClient();
        try {
            client.delete().forPath(masterPath);
        } catch (KeeperException.NoNodeException e) {
            // already gone
        }
    }

    public String getMasterPath() {
        return masterPath;
    }
}
