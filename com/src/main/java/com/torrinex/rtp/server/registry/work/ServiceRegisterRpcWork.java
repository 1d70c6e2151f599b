/*
 * Performs one synchronous provider registration against the register center as a pool work item,
 * then records each successfully registered service on the named server. Registration only runs
 * when configuration exists and its center list has a non-null first entry. If the first provider
 * in the result comes back as an error, a daemon thread keeps retrying every five seconds
 * alongside this work, and both read and write the registerResult field.
 */
package com.torrinex.rtp.server.registry.work;

import com.torrinex.rtp.EnumRegisterResult;
import com.torrinex.rtp.ProviderInfo;
import com.torrinex.rtp.RegisterInfo;
import com.torrinex.rtp.RegisterResult;
import com.torrinex.rtp.beans.CenterInfo;
import com.torrinex.rtp.cfg.Environment;
import com.torrinex.rtp.rpc.RegisterCenterProxy;
import com.torrinex.rtp.server.Server;
import com.torrinex.rtp.server.ServerFactory;

import java.util.List;

import javax.resource.spi.work.Work;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class ServiceRegisterRpcWork implements Work {

    private static final transient Logger LOGGER = LoggerFactory.getLogger(ServiceRegisterRpcWork.class);

    private RegisterInfo registerInfo;

    private String serverName;

    private long timeout;

    /**
     * Written by run and then read and overwritten by the retry thread, so it holds whichever
     * registration result came last.
     */
    private RegisterResult registerResult;

    public ServiceRegisterRpcWork(RegisterInfo registerInfo, String serverName,long timeout) {
        this.registerInfo = registerInfo;
        this.serverName = serverName;
        this.timeout = timeout;
    }

    @Override
    public void release() {

    }

    @Override
    public void run() {
        LOGGER.info("call doRegisterTaskByRpc");

        try {

            if(null!= Environment.getInstance().getConfigInfo()){
                List<CenterInfo> list = Environment.getInstance().getConfigInfo().getCenterList();
                if(!CollectionUtils.isEmpty(list)){

                    // Only the first center is checked, and only for null; the center itself is
                    // not passed to the registration call.
                    CenterInfo centerInfo = Environment.getInstance().getConfigInfo().getCenterList().get(0);
                    if(null!=centerInfo){

                        registerResult = RegisterCenterProxy.getInstance().registerProviders(registerInfo);

                        // Only the first provider's status decides whether the retry thread
                        // starts; errors on later providers do not start it, and an empty provider
                        // list throws here and ends in the catch below.
                        if (registerResult.getProviderInfos().get(0)
                                .getRegisterResult() == EnumRegisterResult.RegisterResultError) {

                            //retry registration in the background until it no longer fails
                            Thread t = new Thread(new RegisterRetryTask());
                            t.setDaemon(true);
                            t.setName("registerProviders test thread");
                            // The loop below still runs right away, and RegisterRetryTask records the
                            // services again once registration succeeds. So addMonitorServiceNames
                            // can be called twice for the same service.
                            t.start();

                        }

                        LOGGER.info("The result of server rpc-registry is " + registerResult);
                        for (ProviderInfo providerInfo : registerResult.getProviderInfos()) {
                            if (EnumRegisterResult.RegisterResultSuccess == providerInfo.getRegisterResult()) {
                                Server server = ServerFactory.getInstance().getServer(serverName);
                                if (server != null) {
                                    server.addMonitorServiceNames(providerInfo.getServiceId());
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure here is only logged; a retry thread started before the failure keeps
            // running.
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Loops without a limit: while the first provider still reports an error it sleeps five
     * seconds and registers again, so the first new attempt comes five seconds after the thread
     * starts.
     */
    class RegisterRetryTask implements Runnable{
        @Override
        public void run() {
            while(true){
                if (registerResult.getProviderInfos().get(0)
                        .getRegisterResult() == EnumRegisterResult.RegisterResultError) {
                    try {
                        Thread.sleep(5000);
                        registerResult = RegisterCenterProxy.getInstance().registerProviders(registerInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    for (ProviderInfo providerInfo : registerResult.getProviderInfos()) {
                        if (EnumRegisterResult.RegisterResultSuccess == providerInfo.getRegisterResult()) {
                            Server server = ServerFactory.getInstance().getServer(serverName);
                            if (server != null) {
                                server.addMonitorServiceNames(providerInfo.getServiceId());
                            }
                        }
                    }
                    // Ends the thread once the first non-error result has been recorded.
                    break;
                }
            }
        }
    }
}
