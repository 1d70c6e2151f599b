/*
 * A queued registration call that registers providers with the register center and records each
 * accepted service on the named server. A provider counted as a success or an update is added to
 * the server's monitored services. On an error entry or any exception, the call puts itself back
 * on its shared queue if it is not already there, so the consuming thread runs it again.
 */
package com.torrinex.rtp.server.registry.work;

import com.torrinex.rtp.EnumRegisterResult;
import com.torrinex.rtp.ProviderInfo;
import com.torrinex.rtp.RegisterInfo;
import com.torrinex.rtp.RegisterResult;
import com.torrinex.rtp.registry.RegistryCall;
import com.torrinex.rtp.rpc.RegisterCenterProxy;
import com.torrinex.rtp.server.Server;
import com.torrinex.rtp.server.ServerFactory;

import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceRegistryRpcCall extends RegistryCall<RegisterResult> {

    private RegisterInfo registerInfo;

    private String serverName;

    private Logger LOGGER = LoggerFactory.getLogger(ServiceRegistryRpcCall.class);

    private RegisterResult registerResult;

    /**
     * The same queue the call is taken from, so offering it here schedules another run.
     */
    private BlockingQueue<RegistryCall<?>> queue;

    public ServiceRegistryRpcCall(RegisterInfo registerInfo, String serverName,BlockingQueue<RegistryCall<?>> queue) {
        this.registerInfo = registerInfo;
        this.serverName = serverName;
        this.queue = queue;
    }


    @Override
    protected void doRun() {
        LOGGER.info("call doRegisterTaskByRpc");
        try {
            registerResult = RegisterCenterProxy.getInstance().registerProviders(registerInfo);
            LOGGER.info("The result of rpc-registry is " + registerResult);
            for(ProviderInfo providerInfo:registerResult.getProviderInfos()){
                // An update result is treated the same as a success here.
                if(EnumRegisterResult.RegisterResultSuccess == providerInfo.getRegisterResult()
                        ||EnumRegisterResult.RegisterResultUpdate == providerInfo.getRegisterResult()){
                    Server server = ServerFactory.getInstance().getServer(serverName);
                    if(server!=null) {
                        server.addMonitorServiceNames(providerInfo.getServiceId());
                    }
                    LOGGER.info("Instance " + providerInfo + " register successful!");
                }else if(EnumRegisterResult.RegisterResultError == providerInfo.getRegisterResult()){
                    // The call is queued once, however many providers failed. A null queue means no
                    // retry.
                    if(null != queue && !queue.contains(this)) {
                        //rpc注册失败,重新加入队列
                        queue.offer(this);
                    }
                    LOGGER.info("Instance " + providerInfo + " register fail!");
                }
            }

        } catch (Exception e) {
            // Only the message is logged, without the stack trace.
            LOGGER.error(e.getMessage());
            // offer on the full bounded queue returns false, in which case the call is not
            // retried.
            if(null != queue && !queue.contains(this)) {
                //rpc注册异常,重新加入队列
                queue.offer(this);
            }
        }
    }
}
