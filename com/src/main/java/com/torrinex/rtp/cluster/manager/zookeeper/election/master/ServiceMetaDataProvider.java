package com.torrinex.rtp.cluster.manager.zookeeper.election.master;

import java.nio.charset.StandardCharsets;

/**
 * The service address ("ip:port") as master node data.
 */
public class ServiceMetaDataProvider implements MetaDataProvider {
    private final String address;

    public ServiceMetaDataProvider(String address) {
        this.address = address;
    }

    @Override
    public byte[] getMetaData() {
        // Encodes the address as UTF-8 on each call, so readers must decode it the same way.
        return address.getBytes(StandardCharsets.UTF_8);
    }
}
