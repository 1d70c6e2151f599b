/*
 * Holds one lazily created connection to a register center, chosen at random from the configured
 * center list, and forwards configuration queries, provider registration, subscription and ping
 * over that RPC client. When a socket to the current center closes, an event-bus listener switches
 * to another random center and rebuilds the client. Pushed instance updates flow from the client
 * callback into CacheManager. Every subscribed query is remembered in a shared set so that
 * reCreate can replay them all in one request.
 */
package com.torrinex.rtp.rpc;

import com.torrinex.rtp.Address;
import com.torrinex.rtp.CommonConfInfo;
import com.torrinex.rtp.ProviderInfo;
import com.torrinex.rtp.RegisterInfo;
import com.torrinex.rtp.RegisterResult;
import com.torrinex.rtp.RegisterServiceClient;
import com.torrinex.rtp.RegisterServiceClientFactory;
import com.torrinex.rtp.ServerConfInfo;
import com.torrinex.rtp.ServiceInfo;
import com.torrinex.rtp.ServiceQuery;
import com.torrinex.rtp.SubscribeInfo;
import com.torrinex.rtp.SubscribeResult;
import com.torrinex.rtp.UpdateInfo;
import com.torrinex.rtp.beans.CenterInfo;
import com.torrinex.rtp.beans.URL;
import com.torrinex.rtp.cfg.Environment;
import com.torrinex.rtp.client.CacheManager;
import com.torrinex.rtp.event.IGCSEventListener;
import com.torrinex.rtp.event.TEventBusFactory;
import com.torrinex.rtp.event.TGCSEvent;
import com.torrinex.rtp.jms.beans.Instance;
import com.torrinex.rtp.jms.beans.InstanceUpdate;
import com.torrinex.rtp.jms.beans.Operation;
import com.torrinex.rtp.jms.beans.Service;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.math.RandomUtils;
import org.apache.thrift.TException;
import org.apache.thrift.async.AsyncPushMethodCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class RegisterCenterProxy {

    private final static Logger LOGGER = LoggerFactory.getLogger(RegisterCenterProxy.class);

    /**
     * Replaced by buildClient on each connect or reconnect; volatile so calling threads see the
     * new client without locking.
     */
    private volatile RegisterServiceClient registry_client;
    /**
     * Centers not in use right now; reConnect picks from here and puts the previous center back,
     * so together with centerInfo it keeps the configured set.
     */
    private List<CenterInfo> readyList;

    private volatile CenterInfo centerInfo;
    /**
     * Static and shared by all callers: every query passed to subProviders, kept once each, for
     * reCreate to replay.
     */
    private static Set<ServiceQuery> subscribedQueries = Collections.synchronizedSet(new HashSet<ServiceQuery>());

    /**
     * Holder idiom: the JVM runs init() once, on the first getInstance call, and class
     * initialization makes that thread-safe.
     */
    private static class RegisterCenterProxyHolder {
        static final RegisterCenterProxy instance = init();

        private static RegisterCenterProxy init() {
            RegisterCenterProxy temp = new RegisterCenterProxy();
            temp.init();
            return temp;
        }
    }

    private RegisterCenterProxy() {

    }

    /**
     * Synchronized so overlapping close events cannot interleave the swap. Example: current A,
     * readyList [B, C], offset 1 picks C; A is appended giving [B, C, A], then C is removed
     * leaving [B, A]. With an empty list, as with one configured center, nothing changes and the
     * old client stays.
     */
    private synchronized void reConnect() {

        if (readyList != null && readyList.size() > 0) {
            // 随机选择connectors
            int offset = RandomUtils.nextInt(readyList.size());
            CenterInfo centerInfoTmp = readyList.get(offset);

            readyList.add(centerInfo);

            centerInfo = centerInfoTmp;
            readyList.remove(centerInfo);
            if (centerInfo != null) {
                String url = centerInfo.getRpcUrl();
                LOGGER.info("re selected center url :" + url);
                buildClient(url);
            }
        }

    }

    /**
     * With no config or no centers, nothing is selected and neither the close listener nor a
     * client is set up.
     */
    private void init() {
        try {
            if (null != Environment.getInstance().getConfigInfo()) {
                List<CenterInfo> list = Environment.getInstance().getConfigInfo().getCenterList();
                if (!CollectionUtils.isEmpty(list)) {

                    // Works on a copy, so removing the chosen center changes only readyList and
                    // not the configured list.
                    List<CenterInfo> centers = new ArrayList<CenterInfo>(Environment.getInstance().getConfigInfo().getCenterList());
                    readyList = centers;

                    if (centers != null && centers.size() > 0) {
                        // 随机选择connectors
                        int offset = RandomUtils.nextInt(centers.size());
                        centerInfo = centers.get(offset);
                        centers.remove(centerInfo);
                    } else {
                        return;
                    }
                }
            }

            if (centerInfo != null) {
                String url = centerInfo.getRpcUrl();
                LOGGER.info("selected center url :" + url);
                // The listener reads centerInfo when the event fires, so after a switch it tracks
                // the new center rather than the first one.
                TEventBusFactory.getInstance().createEventBus("rtpconn").registerLocal("conn_close", new IGCSEventListener() {
                    @Override
                    public void onEvent(TGCSEvent event) {
                        Object source = event.getSource();
                        if (source instanceof SocketChannel) {
                            try {
                                String remoteAddr = ((SocketChannel) source).getRemoteAddress().toString();

                                if (remoteAddr.contains(centerInfo.getRpcUrl().replace("tcp://", ""))) {
                                    reConnect();
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                });
                buildClient(url);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure during setup falls back to trying another center from readyList.
            reConnect();
        }


    }

    /**
     * Errors are logged, not rethrown; if the factory throws, registry_client keeps its previous
     * value.
     */
    private void buildClient(String url) {


        URL rpcUrl = new URL(url);
        try {

            // Hands the old client to the factory along with the new URL; the result becomes the
            // client every call below uses.
            registry_client = RegisterServiceClientFactory.getInstance().updateRegisterServiceClient(rpcUrl, registry_client);
            // Push handler: each UpdateInfo with a service id is copied into an InstanceUpdate and
            // applied to CacheManager as an add, update or delete; a null response and entries
            // without an id are skipped.
            registry_client.registerPushCallback("pushUpdateInfo", new AsyncPushMethodCallback<List<UpdateInfo>>() {
                @Override
                public void onComplete(List<UpdateInfo> response) throws Exception {
                    LOGGER.error(new Date().toString() + ":" + response);
                    //TODO 这里的操作标志其实很容易让人理解错误
                    if (response != null) {
                        for (UpdateInfo updateInfo : response) {
                            if (updateInfo.getServiceId() != null) {
                                InstanceUpdate update = new InstanceUpdate();
                                update.setAddress(updateInfo.getAddress());
                                update.setServiceId(updateInfo.getServiceId());
                                update.setOp(updateInfo.getOperation());
                                update.setStatus(updateInfo.getStatus());
                                update.setWeight(updateInfo.getWeight());
                                // Operation.valueOf maps the pushed op value; a null result skips
                                // the entry.
                                Operation operation = Operation.valueOf(update.getOp());
                                if (null != operation) {
                                    updateServiceProvider(operation, update);
                                }
                            }

                        }
                    }


                }

                @Override
                public void onError(Exception exception) {

                }
            });
            // Push delivery starts only after the callback above is registered.
            registry_client.asyncPushInit();

        } catch (Exception ex) {
            LOGGER.error("connect to  " + url + "fail", ex);
        }
    }


    /**
     * The first call triggers the one-time init; later calls return the same instance.
     */
    public static RegisterCenterProxy getInstance() {
        return RegisterCenterProxyHolder.instance;
    }

    /**
     * query common configuration information
     *
     * @param ip
     * @return
     * @throws Exception
     */
    public CommonConfInfo queryCommonConf(String ip) throws Exception {
        try {
            // Only Thrift TException is wrapped in a plain Exception; runtime exceptions from the
            // client pass through unchanged, as in the wrappers below.
            return registry_client.queryCommonConf(ip);
        } catch (TException e) {
            throw new Exception(e);
        }
    }

    /**
     * query service configuration information
     *
     * @param serverName
     * @param ip
     * @return
     * @throws Exception
     */
    public ServerConfInfo queryServerConf(String serverName, String ip) throws Exception {
        try {
            return registry_client.queryServerConf(serverName, ip);
        } catch (TException e) {
            throw new Exception(e);
        }
    }

    /**
     * Records each query so reCreate can replay it; the set drops duplicates, so a repeated query
     * is stored once.
     */
    private void freshSubs(SubscribeInfo subscribeInfo) {
        for (ServiceQuery query : subscribeInfo.getServiceIds()) {
            if (subscribedQueries.contains(query)) {
                continue;
            }
            subscribedQueries.add(query);
        }
    }


    /**
     * subscribeProviders 进行服务订阅
     *
     * @param subscribeInfo
     * @return
     * @throws Exception
     */
    public SubscribeResult subProviders(SubscribeInfo subscribeInfo) throws Exception {

        try {

            // Queries are recorded before the remote call, so they stay remembered even if
            // subscribing fails.
            freshSubs(subscribeInfo);
            return registry_client.subProviders(subscribeInfo);
        } catch (TException e) {
            throw new Exception(e);
        }
    }


    /**
     * provider register
     *
     * @param registerInfo
     * @return
     * @throws Exception
     */
    public RegisterResult registerProviders(RegisterInfo registerInfo) throws Exception {
        try {
            return registry_client.registerProviders(registerInfo);
        } catch (TException e) {
            throw new Exception(e);
        }
    }

    public Address ping() throws Exception {
        try {
            return registry_client.ping();
        } catch (TException e) {
            throw new Exception(e);
        }
    }


    /**
     * Sends every remembered query in one request, rebuilds the cache entries, then restarts push
     * delivery. A failure is logged and thrown to the caller.
     */
    public void reCreate() throws Exception {
        try {
            SubscribeInfo request = new SubscribeInfo();
            List<ServiceQuery> queries = new ArrayList<ServiceQuery>();
            // Copying under the set's own lock is needed because iterating a
            // Collections.synchronizedSet is not guarded by it.
            synchronized (subscribedQueries) {
                queries.addAll(subscribedQueries);
            }
            request.setServiceIds(queries);
            for (ServiceInfo serviceInfo : this.subProviders(request).getServiceInfos()) {
                Service service = new Service();
                service.setServiceId(serviceInfo.getServiceId());
                List<ProviderInfo> providers = serviceInfo.getProviders();
                if (providers != null) {
                    for (ProviderInfo provider : providers) {
                        Instance instance = new Instance();
                        instance.setAddress(provider.getAddress());
                        instance.setStatus(provider.getStatus());
                        instance.setServiceId(provider.getServiceId());
                        instance.setWeight(provider.getWeight());
                        // Overwrites the id taken from serviceInfo, so when providers exist the
                        // cache key uses the last provider's service id.
                        service.setServiceId(provider.getServiceId());
                        service.addInstance(instance);
                    }
                }
                // Queries with an inquiry are cached under a composite key: service id order with
                // inquiry v2 gives order+v2.
                if (null == serviceInfo.inquiry) {
                    CacheManager.getInstance().addService(service.getServiceId(), service);
                } else {
                    CacheManager.getInstance().addService(service.getServiceId() + "+" + serviceInfo.inquiry, service);
                }

            }
            // Push delivery restarts only after the cache is rebuilt; a failure above skips it.
            registry_client.asyncPushInit();

        } catch (Exception e) {
            LOGGER.error("re-subscribe to the center fail.", e);
            throw e;
        }


    }


    /**
     * Applies one pushed change to CacheManager with a null second argument; operations other than
     * ADD, UPDATE and DELETE are ignored.
     */
    private void updateServiceProvider(Operation op, Instance provider) {
        switch (op) {
            case ADD:
                CacheManager.getInstance().addInstance(provider, null);
                break;
            case UPDATE:
                CacheManager.getInstance().updateInstance(provider, null);
                break;
            case DELETE:
                CacheManager.getInstance().delInstance(provider, null);
                break;
            default:
                break;
        }
    }

}
