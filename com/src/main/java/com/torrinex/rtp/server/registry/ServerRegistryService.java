/*
 * Registers a server's service names with a registry center in two ways: as queued calls run by a
 * background daemon thread, or as one-off work handed to the shared work pool. Both paths build
 * the same RegisterInfo from the service names and the server's listen address. The queue is
 * shared with each queued call, which can put itself back on it to retry. A provider entry marked
 * as a success leads to that service being added to the named server's monitored services.
 */
package com.torrinex.rtp.server.registry;

import com.torrinex.rtp.EnumRegisterResult;
import com.torrinex.rtp.ProviderInfo;
import com.torrinex.rtp.RegisterInfo;
import com.torrinex.rtp.RegisterResult;
import com.torrinex.rtp.beans.ServerInfo;
import com.torrinex.rtp.registry.ExecuteThread;
import com.torrinex.rtp.registry.RegistryCall;
import com.torrinex.rtp.server.Server;
import com.torrinex.rtp.server.ServerFactory;
import com.torrinex.rtp.server.registry.work.ServiceRegisterRpcWork;
import com.torrinex.rtp.server.registry.work.ServiceRegistryRpcCall;
import com.torrinex.rtp.work.WorkManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.thrift.async.AsyncMethodCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerRegistryService {
    private static final transient Logger LOGGER = LoggerFactory.getLogger(ServerRegistryService.class);

    /**
     * Created eagerly, so loading the class builds this instance and starts its registry thread.
     */
    private static ServerRegistryService serverRegistryService = new ServerRegistryService();

    private static long timeout = 5000;

    private long period = 5000;

    /**
     * Bounded to 100 pending calls; once it is full, offer returns false and the call is not
     * queued.
     */
    private BlockingQueue<RegistryCall<?>> queue = new LinkedBlockingQueue<>(100);

    private ExecuteThread executeThread = new ExecuteThread(queue,period);

    public static ServerRegistryService getInstance(){
        return serverRegistryService;
    }

    /**
     * Each constructed instance starts its own daemon thread, handed this instance's queue and
     * period; being a daemon, it does not keep the JVM alive.
     */
    public ServerRegistryService(){
        executeThread.setDaemon(true);
        executeThread.setName("service-registry-thread");
        if (!executeThread.isAlive()) {
            executeThread.start();
        }
    }

    public void addRegisterTask(List<String> serviceNames,ServerInfo serverInfo){
        RegistryCall<RegisterResult> task = new ServiceRegistryRpcCall(getRegisterInfo(serviceNames,serverInfo.getListenIp(),serverInfo.getPort()),serverInfo.getName(),queue);
        task.setExceptionListener(new RegistryCall.ExceptionListener() {
            @Override
            public void onException(Exception exception) {
                // If the call reports an exception to its listener, the same task object is queued
                // again for another attempt.
                queue.offer(task);
            }
        });
        queue.offer(task);
    }

    public boolean doRegisterTask(List<String> serviceNames,ServerInfo serverInfo,String workType){
        LOGGER.info("call doRegisterTask");
        // Uses the static five-second timeout; true only means the work was handed to the pool
        // without an exception, not that registration succeeded.
        ServiceRegisterRpcWork work = new ServiceRegisterRpcWork(getRegisterInfo(serviceNames,serverInfo.getListenIp(),serverInfo.getPort()),serverInfo.getName(),timeout);
        try {
            WorkManager.getInstance().doWorkInPool(work);
            return true;
        } catch (Exception e) {
            LOGGER.error("execute server regiset work error.", e);
            return false;
        }
    }

    class ServerRegistryHandler implements AsyncMethodCallback<RegisterResult> {

        private String serverName;

        public ServerRegistryHandler(String serverName){
            this.serverName = serverName;
        }

        @Override
        public void onComplete(RegisterResult registerResult) throws Exception {
            registerProviderInfo(registerResult,serverName);
        }

        @Override
        public void onError(Exception exception) {

        }
    }

    private void registerProviderInfo(RegisterResult registerResult,String serverName){
        for(ProviderInfo providerInfo:registerResult.getProviderInfos()){
            // Only success entries are recorded; the server is looked up for each entry and
            // skipped if no server has that name.
            if(EnumRegisterResult.RegisterResultSuccess == providerInfo.getRegisterResult()){
                Server server = ServerFactory.getInstance().getServer(serverName);
                if(server!=null) {
                    server.addMonitorServiceNames(providerInfo.getServiceId());
                }
            }
        }
    }

    private RegisterInfo getRegisterInfo(List<String> serviceNames,String ip,int port){
        List<ProviderInfo> providerInfos = new ArrayList<>();
        for(String serviceName:serviceNames) {
            ProviderInfo providerInfo = new ProviderInfo();
            providerInfo.setServiceId(serviceName);
            providerInfos.add(providerInfo);
        }
        RegisterInfo registerInfo = new RegisterInfo();
        registerInfo.setProviderInfos(providerInfos);
        registerInfo.setAddress(ip+":"+port);

        return registerInfo;
    }
}
