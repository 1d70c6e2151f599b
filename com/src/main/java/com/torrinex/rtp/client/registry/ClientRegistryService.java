/*
 * Subscribes this client to one service by building a SubscribeInfo that carries the client id and
 * a single service query. The request is wrapped in a ClientRegistryRpcWork and run through the
 * shared WorkManager as a serial batch with a fifteen-second limit. execute only delegates to that
 * path and returns the WorkManager result, and any thrown exception is logged and becomes false.
 */
package com.torrinex.rtp.client.registry;

import com.torrinex.rtp.ServiceQuery;
import com.torrinex.rtp.SubscribeInfo;
import com.torrinex.rtp.beans.ClientInfo;
import com.torrinex.rtp.client.registry.work.ClientRegistryRpcWork;
import com.torrinex.rtp.work.WorkManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.resource.spi.work.Work;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientRegistryService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClientRegistryService.class);
    
    /**
     * Timeout in seconds, passed once with TimeUnit.SECONDS together with the whole work list.
     */
    private static final long ALL_WORKS_TIMEOUT = 15;

    private static final String REG_CONNECTION_NAME = "REG";
    
    private static final String COMPENSATION_CONNECTION_NAME = "TASK";

    public boolean execute(String serviceName, String inquiry) {
        return doRegSubWorks(serviceName, inquiry);
    }

    private boolean doRegSubWorks(String serviceName, String inquiry) {

        // 组装订阅信息
        SubscribeInfo info = new SubscribeInfo();
        info.setClientId(ClientInfo.CLIENT_ID);
        ServiceQuery query = new ServiceQuery();
        query.setServiceId(serviceName);
        query.setInquiry(inquiry);
        // Arrays.asList gives a fixed-size list holding just this query, so the subscription
        // covers exactly one service id and inquiry pair.
        info.setServiceIds(Arrays.asList(query));

        List<Work> workList = new ArrayList<Work>();
        Work clientRegWork = new ClientRegistryRpcWork(info);

        workList.add(clientRegWork);

        try {
            // Any exception thrown here is logged below and turned into false, so execute never
            // throws because a subscription failed.
            return WorkManager.getInstance().syncDoSerialWork(workList, ALL_WORKS_TIMEOUT, TimeUnit.SECONDS);
        } catch (Exception e) {
            LOGGER.error("client try to fetch service info failed!", e);
            return false;
        }
    }

    private boolean doSendReceiveWork(String serviceName, String inquiry) {

        // 组装订阅信息
        SubscribeInfo info = new SubscribeInfo();
        info.setClientId(ClientInfo.CLIENT_ID);
        ServiceQuery query = new ServiceQuery();
        query.setServiceId(serviceName);
        query.setInquiry(inquiry);
        info.setServiceIds(Arrays.asList(query));

        List<Work> workList = new ArrayList<Work>();
        Work clientWork = new ClientRegistryRpcWork(info);

        workList.add(clientWork);

        try {
            return WorkManager.getInstance().syncDoSerialWork(workList, ALL_WORKS_TIMEOUT, TimeUnit.SECONDS);
        } catch (Exception e) {
            LOGGER.error("execute send receive work error.", e);
            return false;
        }
    }
}
