/*
 * Exercises client-side instance choice and invocation plumbing through shared singletons:
 * Environment, CacheManager, InstanceSelector, ClientManager and WorkManager. IpBasedLoadBalance
 * and InstanceSelector are fed Instance lists in which status 1 instances are selectable and
 * status 0 ones are not. ClientManager proxies are checked for listener order and fallback
 * results, and a ThriftClientFactory proxy is checked for using the caller's LoadBalance against a
 * local register center. The compensation timer is checked for starting only once, and
 * CacheManager for fetching a service per inquiry from a center. Services cached by one test stay
 * visible to the next, and the last test restores the configuration it replaced.
 */
package com.torrinex.rtp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrinex.rtp.Address;
import com.torrinex.rtp.ProviderInfo;
import com.torrinex.rtp.RegisterService;
import com.torrinex.rtp.RegisterServiceTestSupport;
import com.torrinex.rtp.ServiceInfo;
import com.torrinex.rtp.ServiceQuery;
import com.torrinex.rtp.SubscribeInfo;
import com.torrinex.rtp.SubscribeResult;
import com.torrinex.rtp.beans.ConfigInfo;
import com.torrinex.rtp.beans.URL;
import com.torrinex.rtp.cfg.Environment;
import com.torrinex.rtp.client.registry.ClientRegistryService;
import com.torrinex.rtp.core.control.MessageHeadProtocol;
import com.torrinex.rtp.exception.RtpServiceException;
import com.torrinex.rtp.exception.RtpServiceInstanceException;
import com.torrinex.rtp.jms.beans.Instance;
import com.torrinex.rtp.jms.beans.Service;
import com.torrinex.rtp.work.WorkManager;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.thrift.async.AsyncMethodCallback;
import org.apache.thrift.async.TAsyncClient;
import org.apache.thrift.server.TServer;
import org.apache.thrift.transport.TMemoryBuffer;
import org.apache.thrift.transport.TNonblockingServerSocket;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Instance selection (IpBasedLoadBalance, InstanceSelector) and ClientManager's invocation
 * proxies and compensation timer.
 */
public class ClientManagerTest {

    @BeforeClass
    public static void loadConfig() throws Exception {
        // IpBasedLoadBalance measures nearness against the local IP 10.0.0.5. centerEnable false
        // keeps the early tests from contacting any center.
        RegisterServiceTestSupport.initConfig("<rtp centerEnable=\"false\"><localInfo ip=\"10.0.0.5\"/></rtp>");
    }

    private static Instance instance(String address, int status) {
        Instance instance = new Instance();
        instance.setServiceId("svc");
        instance.setAddress(address);
        instance.setStatus((byte) status);
        return instance;
    }

    /**
     * Returns the chosen address or null, so the assertions can compare plain strings.
     */
    private static String select(Instance... instances) {
        Instance selected = new IpBasedLoadBalance().select(Arrays.asList(instances));
        return selected == null ? null : selected.getAddress();
    }

    @Test
    public void ipBasedLoadBalancePrefersLoopbackThenTheNearestAddress() {
        // A sole status 0 instance is not chosen even though its address equals the local IP.
        assertNull("only Normal instances count", select(instance("10.0.0.5:1", 0)));
        assertEquals("127.0.0.1:2", select(instance("10.0.0.6:1", 1), instance("127.0.0.1:2", 1)));
        assertEquals("localhost:2", select(instance("10.0.0.6:1", 1), instance("localhost:2", 1)));
        assertEquals("10.0.0.4:1", select(instance("10.0.0.9:1", 1), instance("10.0.0.4:1", 1), instance("10.0.0.5:1", 0)));

        Set<String> ties = new HashSet<String>();
        for (int i = 0; i < 200; i++) {
            ties.add(select(instance("10.0.0.4:1", 1), instance("10.0.0.6:1", 1), instance("10.0.9.9:1", 1)));
        }
        assertEquals(new HashSet<String>(Arrays.asList("10.0.0.4:1", "10.0.0.6:1")), ties);
    }

    @Test
    public void instanceSelectorUsesTheUrlOrTheCachedService() throws Exception {
        InstanceSelector selector = InstanceSelector.getInstance();
        LoadBalance lb = new IpBasedLoadBalance();
        // Given a URL, the selector returns its host and port without looking at any cached
        // service.
        assertEquals(new InetSocketAddress("127.0.0.1", 7001),
                selector.getTargetBackend(new URL("tcp://127.0.0.1:7001"), "svc", null, lb));

        Service service = new Service("svc");
        service.addInstance(instance("127.0.0.1:7002", 1));
        // With no URL, the selector reads the svc service from the cache; the overload taking a
        // Service picks from that object directly.
        CacheManager.getInstance().addService("svc", service);
        assertEquals(new InetSocketAddress("127.0.0.1", 7002), selector.getTargetBackend(null, "svc", null, lb));
        assertEquals(new InetSocketAddress("127.0.0.1", 7002), selector.getTargetBackend(service, lb));

        // An unknown service raises RtpServiceException, while a known service with no selectable
        // instance raises RtpServiceInstanceException, so callers can tell the two cases apart.
        try {
            selector.getTargetBackend(null, "unknown", null, lb);
            fail("no such service");
        } catch (RtpServiceException expected) {
        }
        // Setting the status on the instance held here is seen by the next lookup, so the cache
        // keeps this same Service object.
        service.getInstances().get(0).setStatus((byte) 0);
        try {
            selector.getTargetBackend(null, "svc", null, lb);
            fail("no alive instance");
        } catch (RtpServiceInstanceException expected) {
        }
    }

    @Test
    public void clientProxyTellsListenersAndReturnsTheExceptionResult() throws Exception {
        final List<String> seen = new ArrayList<String>();
        final List<Object> afterTargets = new ArrayList<Object>();
        // Records each callback in order and answers any exception with an InvokeResult whose
        // value is fallback.
        InvokeListener listener = new InvokeListener() {
            public void beforeExecute(Object proxy, Method method, Object[] args) {
                seen.add("before " + method.getName());
            }

            public void afterExecute(Object proxy, Method method, Object[] args, Object returnValue) {
                seen.add("after " + returnValue);
                afterTargets.add(proxy);
            }

            public InvokeResult onException(Object proxy, Method method, Object[] args, Throwable e) {
                seen.add("exception");
                InvokeResult result = new InvokeResult();
                result.setValue("fallback");
                return result;
            }
        };
        // Throws from every callback. Passed before listener, it shows that a failing listener
        // neither breaks the call nor keeps the later listener from running.
        InvokeListener broken = new InvokeListener() {
            public void beforeExecute(Object proxy, Method method, Object[] args) {
                throw new IllegalStateException();
            }

            public void afterExecute(Object proxy, Method method, Object[] args, Object returnValue) {
                throw new IllegalStateException();
            }

            public InvokeResult onException(Object proxy, Method method, Object[] args, Throwable e) {
                throw new IllegalStateException();
            }
        };
        Callable<String> target = () -> "value";
        Callable<String> failing = () -> {
            throw new IllegalStateException("down");
        };

        @SuppressWarnings("unchecked")
        Callable<String> proxy = (Callable<String>) ClientManager.getInstance().createClientProxy(Callable.class, target, broken, listener);
        assertEquals("value", proxy.call());
        @SuppressWarnings("unchecked")
        Callable<String> failingProxy = (Callable<String>) ClientManager.getInstance().createClientProxy(Callable.class, failing, broken, listener);
        // The target's exception goes to onException, and the value of listener's InvokeResult
        // becomes the return value. afterExecute is not called for this failed call, as the seen
        // list shows.
        assertEquals("fallback", failingProxy.call());
        assertEquals(Arrays.asList("before call", "after value", "before call", "exception"), seen);
        // The proxy argument handed to listeners is the target object, not the generated proxy.
        assertEquals("afterExecute gets the target", Arrays.<Object>asList(target), afterTargets);

        // With only the throwing listener, no InvokeResult comes back, so the target's own
        // exception reaches the caller with its message down.
        @SuppressWarnings("unchecked")
        Callable<String> unanswered = (Callable<String>) ClientManager.getInstance().createClientProxy(Callable.class, failing, broken);
        try {
            unanswered.call();
            fail("no listener answers the exception");
        } catch (IllegalStateException expected) {
            assertEquals("down", expected.getMessage());
        }
    }

    @Test(timeout = 20000)
    public void proxySelectsInstancesWithTheCallersLoadBalance() throws Exception {
        TNonblockingServerSocket socket = new TNonblockingServerSocket(new InetSocketAddress("127.0.0.1", 0));
        // The plain support class answers ping; the test checks for the port 1 it answers.
        TServer server = RegisterServiceTestSupport.serveTcp(socket, new RegisterServiceTestSupport().processor(), new MessageHeadProtocol.Factory());
        try {
            Service service = new Service(RegisterServiceTestSupport.SERVICE);
            service.addInstance(instance("127.0.0.1:" + socket.getPort(), 1));
            // One cached instance at the server's port, found by the proxy through the service
            // name.
            CacheManager.getInstance().addService(RegisterServiceTestSupport.SERVICE, service);
            final List<Instance> offered = new ArrayList<Instance>();
            // Records what it is offered and returns the first, so the test can show that this
            // LoadBalance, passed by the caller, made the choice.
            LoadBalance first = list -> {
                offered.addAll(list);
                return list.get(0);
            };
            ThriftClientFactory<RegisterService.AsyncIface> factory = new ThriftClientFactory<RegisterService.AsyncIface>();
            // clientFactory is assigned before createAsyncClient, which builds the client from it.
            factory.clientFactory = factory.createAsyncClientFactory(RegisterService.AsyncIface.class, RegisterServiceTestSupport.SERVICE, null);
            // The client is built over an empty memory buffer; the ping below still completes, so
            // the proxy sends it to the instance that first chose.
            TAsyncClient asyncClient = (TAsyncClient) factory.createAsyncClient(new TMemoryBuffer(0));
            RegisterService.AsyncIface proxy = factory.createAsyncIfaceProxy(asyncClient, RegisterService.AsyncIface.class,
                    RegisterServiceTestSupport.SERVICE, null, null, first, false);

            CompletableFuture<Address> result = new CompletableFuture<Address>();
            proxy.ping(RegisterServiceTestSupport.to(result));
            assertEquals(1, result.get(5, TimeUnit.SECONDS).getPort());
            // first was offered exactly the cached instance list.
            assertEquals(service.getInstances(), offered);
        } finally {
            server.stop();
        }
    }

    @Test(timeout = 10000)
    public void compensationTaskIsScheduledOnce() throws Exception {
        // Two separate tasks; only the first should ever run.
        AtomicInteger first = new AtomicInteger();
        AtomicInteger second = new AtomicInteger();
        // The second start is ignored while the first timer runs: second stays 0 after first has
        // run three times.
        ClientManager.getInstance().startServiceCompensationTask(first::incrementAndGet, 0, 10);
        ClientManager.getInstance().startServiceCompensationTask(second::incrementAndGet, 0, 10);
        // Polls until the first task has run three times; the method's timeout fails the test if
        // it never does.
        while (first.get() < 3) {
            Thread.sleep(5);
        }
        assertEquals(0, second.get());
    }

    @Test(timeout = 30000)
    public void instanceChangesWithAnInquiryFetchTheServiceWithThatInquiry() throws Exception {
        // a center that knows com.acme.Remote, under any inquiry, with an instance at 127.0.0.1:7
        RegisterServiceTestSupport center = new RegisterServiceTestSupport() {
            @Override
            public void subProviders(SubscribeInfo subscribeInfo, AsyncMethodCallback<SubscribeResult> resultHandler) {
                SubscribeResult result = new SubscribeResult().setServiceInfos(new ArrayList<ServiceInfo>());
                ServiceQuery query = subscribeInfo.getServiceIds().get(0);
                if ("com.acme.Remote".equals(query.getServiceId())) {
                    result.addToServiceInfos(new ServiceInfo().setServiceId("com.acme.Remote").setInquiry(query.getInquiry())
                            .setProviders(Collections.singletonList(new ProviderInfo().setServiceId("com.acme.Remote").setAddress("127.0.0.1:7"))));
                }
                try {
                    resultHandler.onComplete(result);
                } catch (Exception e) {
                    resultHandler.onError(e);
                }
            }
        };
        TNonblockingServerSocket socket = new TNonblockingServerSocket(new InetSocketAddress("127.0.0.1", 0));
        TServer server = RegisterServiceTestSupport.serveTcp(socket, center.processor(), new MessageHeadProtocol.Factory());
        // Saved so the finally block can put back the configuration loaded by loadConfig.
        ConfigInfo config = Environment.getInstance().getConfigInfo();
        try {
            // Points the shared Environment at this center with the client heartbeat off.
            RegisterServiceTestSupport.initConfig("<rtp centerEnable=\"true\"><center ip=\"127.0.0.1\" port=\"" + socket.getPort()
                    + "\" rpcUrl=\"127.0.0.1:" + socket.getPort() + "\"/><heartBeatClient enable=\"false\"/></rtp>");
            CacheManager cache = CacheManager.getInstance();
            Instance added = instance("127.0.0.1:8", 1);
            added.setServiceId("com.acme.Remote");
            // Nothing is cached under gold, so addInstance first fetches the service from the
            // center: the fetched :7 instance plus the added :8 give two instances.
            cache.addInstance(added, "gold");
            Service gold = cache.queryService("com.acme.Remote", "gold");
            assertNotNull("fetched for addInstance", gold);
            assertEquals(2, gold.getInstances().size());
            Instance known = instance("127.0.0.1:7", 1);
            known.setServiceId("com.acme.Remote");
            // delInstance and updateInstance likewise fetch silver and bronze first, and both
            // report true for the :7 instance the center returned.
            assertTrue("fetched for delInstance", cache.delInstance(known, "silver"));
            assertTrue("fetched for updateInstance", cache.updateInstance(known, "bronze"));

            // a subscription the stopped work pool cannot run is not reported as done
            WorkManager.getInstance().dispose();
            assertFalse(new ClientRegistryService().execute("com.acme.Remote", "lead"));
        } finally {
            // Restores the earlier configuration even when an assertion fails.
            Environment.getInstance().setConfigInfo(config);
            server.stop();
        }
    }
}
