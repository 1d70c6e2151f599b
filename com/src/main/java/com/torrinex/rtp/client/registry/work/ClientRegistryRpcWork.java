/*
 * Sends one subscription request to the register center over RPC and copies the returned provider
 * lists into the client's CacheManager. For each ServiceInfo in the result it builds a Service
 * with one Instance per provider. That Service is stored under the service id alone when the entry
 * has no inquiry, or under the service id, a '+' and the inquiry otherwise. Every exception inside
 * run is caught and printed, so a failure stops the remaining entries but never escapes run.
 */
package com.torrinex.rtp.client.registry.work;

import com.torrinex.rtp.ProviderInfo;
import com.torrinex.rtp.ServiceInfo;
import com.torrinex.rtp.SubscribeInfo;
import com.torrinex.rtp.SubscribeResult;
import com.torrinex.rtp.client.CacheManager;
import com.torrinex.rtp.jms.beans.Instance;
import com.torrinex.rtp.jms.beans.Service;
import com.torrinex.rtp.rpc.RegisterCenterProxy;

import java.util.List;

import javax.resource.spi.work.Work;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientRegistryRpcWork implements Work {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClientRegistryRpcWork.class);

    /**
     * Request sent to the register center; it is set once in the constructor and reused on each
     * run.
     */
    private SubscribeInfo subscribeInfo;

    public ClientRegistryRpcWork(SubscribeInfo subscribeInfo) {
        this.subscribeInfo = subscribeInfo;
    }
    
    @Override
    public void run() {
        try {
            //通过RPC调用注册中心
            SubscribeResult result = RegisterCenterProxy.getInstance().subProviders(subscribeInfo);
            
            LOGGER.info("The result of service instances query by RPC is : "+result);


            // A null result or a null service-info list throws here, which ends the run through
            // the catch block.
            for (ServiceInfo info : result.getServiceInfos()){


                // 组装服务与实例信息
                Service service = null;
                List<ProviderInfo> providers = info.getProviders();
                // An entry with a null provider list yields no Service and leaves the cache alone,
                // while an empty list still caches a Service with no instances.
                if(providers != null){
                    service = new Service(); 
                    service.setServiceId(info.getServiceId());   
                    for (ProviderInfo provider : providers){
                        Instance instance = new Instance();
                        instance.setAddress(provider.getAddress());
                        instance.setStatus(provider.getStatus());
                        instance.setServiceId(provider.getServiceId());
                        instance.setWeight(provider.getWeight());
                        
                        // Each provider's own id overwrites the service id, so the last provider
                        // decides the cache key used below.
                        service.setServiceId(provider.getServiceId());
                        service.addInstance(instance);
                    }    
                }
                                  
                // 刷新缓存
                if (service != null){
                    if(null == info.inquiry){ //根据serviceId做路由
                        CacheManager.getInstance().addService(service.getServiceId(),service);
                    }else{ //根据inquiry做路由
                        // String plus char concatenates, so service orderSvc with inquiry
                        // region=east is cached under orderSvc+region=east, apart from the plain
                        // orderSvc entry.
                        CacheManager.getInstance().addService(service.getServiceId()+ '+' +info.inquiry,service);                   
                    }
                }
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void release() {
    }
}
