/*
 * Starts a Thrift threaded-selector server on a loopback port the system picks, using the Center
 * handler and MessageHeadProtocol, then writes a configuration that points the center and its
 * rpcUrl at that port. The tests call the center through RegisterCenterProxy and through clients
 * from RegisterServiceClientFactory, both blocking and async, and check each answer against what
 * Center sends. All tests share the static CENTER, so a test that depends on registerResult sets
 * it first; null makes registerProviders fail. The push test reads the callbacks the server queues
 * in CENTER.pushers.
 */
package com.torrinex.rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrinex.rtp.beans.URL;
import com.torrinex.rtp.core.control.MessageHeadProtocol;
import com.torrinex.rtp.rpc.RegisterCenterProxy;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.async.AsyncMethodCallback;
import org.apache.thrift.async.AsyncPushMethodCallback;
import org.apache.thrift.server.TServer;
import org.apache.thrift.transport.TNonblockingServerSocket;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RegisterServiceClient against a center of the test's own: the blocking calls (through
 * RegisterCenterProxy where it has them) and the async calls.
 */
public class RegisterServiceClientTest {
    /**
     * Shared by the server and every test; tests write its volatile fields and server threads read
     * them.
     */
    private static final Center CENTER = new Center();
    private static TServer server;
    /**
     * The port the system gave the bound socket; the configuration and every client URL use it.
     */
    private static int port;

    /** Answers every method; subscriptions echo the queried ids. */
    static class Center extends RegisterServiceTestSupport {
        /**
         * Written by sendContainerInfo on a server thread and read by the test thread, hence
         * volatile.
         */
        volatile ContainerInfo containerInfo;

        /**
         * Hands the response to the handler; if onComplete throws, that exception goes to onError
         * instead of escaping into the server.
         */
        static <T> void reply(AsyncMethodCallback<T> handler, T response) {
            try {
                handler.onComplete(response);
            } catch (Exception e) {
                handler.onError(e);
            }
        }

        @Override
        public void subProviders(SubscribeInfo subscribeInfo, AsyncMethodCallback<SubscribeResult> resultHandler) {
            // Starts from an empty list, so a subscription with no ids still answers with a
            // non-null, empty serviceInfos.
            SubscribeResult result = new SubscribeResult().setServiceInfos(new ArrayList<ServiceInfo>());
            for (ServiceQuery query : subscribeInfo.getServiceIds()) {
                result.addToServiceInfos(new ServiceInfo().setServiceId(query.getServiceId())
                        .setProviders(Collections.singletonList(new ProviderInfo().setServiceId(query.getServiceId()).setAddress("127.0.0.1:7"))));
            }
            reply(resultHandler, result);
        }

        @Override
        public void queryCommonConf(String ip, AsyncMethodCallback<CommonConfInfo> resultHandler) {
            // The 4 is what the tests read back as getReconnection().getCount().
            reply(resultHandler, new CommonConfInfo().setReconnection(new ReconnConfInfo(true, 4)));
        }

        @Override
        public void sendContainerInfo(ContainerInfo containerInfo, AsyncMethodCallback<Void> resultHandler) {
            // Keeps the received object so the test can compare it, by equals, with the one it
            // sent.
            this.containerInfo = containerInfo;
            reply(resultHandler, null);
        }
    }

    @BeforeClass
    public static void startCenter() throws Exception {
        // Port 0 lets the system pick a free port; getPort reads it back before the configuration
        // is written with it.
        TNonblockingServerSocket socket = new TNonblockingServerSocket(new InetSocketAddress("127.0.0.1", 0));
        port = socket.getPort();
        server = RegisterServiceTestSupport.serveTcp(socket, CENTER.processor(), new MessageHeadProtocol.Factory());
        // Points both the center address and rpcUrl at this server, so RegisterCenterProxy and the
        // factory's clients reach CENTER; it needs port, so it runs after the server is up.
        RegisterServiceTestSupport.initConfig("<rtp centerEnable=\"false\"><localInfo ip=\"127.0.0.1\"/>"
                + "<center ip=\"127.0.0.1\" port=\"" + port + "\" rpcUrl=\"127.0.0.1:" + port + "\"/></rtp>");
    }

    @AfterClass
    public static void stopCenter() {
        server.stop();
    }

    /**
     * One provider whose address equals the registration's, so the first provider in the answer
     * carries that address.
     */
    private static RegisterInfo registerInfo(String address) {
        return new RegisterInfo().setAddress(address)
                .setProviderInfos(Collections.singletonList(new ProviderInfo().setServiceId("svc").setAddress(address)));
    }

    private static SubscribeInfo subscribeInfo() {
        return new SubscribeInfo().setClientId("c").setServiceIds(Collections.singletonList(new ServiceQuery().setServiceId("svc")));
    }

    @Test(timeout = 20000)
    public void blockingCallsReturnWhatTheCenterAnswered() throws Exception {
        // Set here because CENTER is shared and another test leaves it null, which would refuse
        // the registration.
        CENTER.registerResult = EnumRegisterResult.RegisterResultSuccess;
        RegisterCenterProxy proxy = RegisterCenterProxy.getInstance();

        assertEquals(CENTER.pingAddress, proxy.ping());
        // The base handler echoes both arguments into name and listenIP.
        ServerConfInfo serverConf = proxy.queryServerConf("srv", "127.0.0.9");
        assertEquals("srv", serverConf.getName());
        assertEquals("127.0.0.9", serverConf.getListenIP());
        assertEquals(4, proxy.queryCommonConf("127.0.0.1").getReconnection().getCount());
        List<ProviderInfo> registered = proxy.registerProviders(registerInfo("127.0.0.1:5")).getProviderInfos();
        assertEquals(EnumRegisterResult.RegisterResultSuccess, registered.get(0).getRegisterResult());
        assertEquals("127.0.0.1:5", registered.get(0).getAddress());
        ServiceInfo subscribed = proxy.subProviders(subscribeInfo()).getServiceInfos().get(0);
        assertEquals("svc", subscribed.getServiceId());
        assertEquals("127.0.0.1:7", subscribed.getProviders().get(0).getAddress());

        RegisterServiceClient client = RegisterServiceClientFactory.getInstance()
                .updateRegisterServiceClient(new URL("127.0.0.1:" + port), null);
        ContainerInfo containerInfo = new ContainerInfo();
        // The blocking call returns only after the reply, and Center stores the field before
        // replying, so the assertion below sees it.
        client.sendContainerInfo(containerInfo);
        assertEquals(containerInfo, CENTER.containerInfo);
    }

    @Test(timeout = 20000)
    public void failingCallThrowsMissingResult() throws Exception {
        // Null makes the handler call onError with "refused" instead of answering.
        CENTER.registerResult = null;
        RegisterServiceClient client = RegisterServiceClientFactory.getInstance()
                .updateRegisterServiceClient(new URL("127.0.0.1:" + port), null);
        try {
            client.registerProviders(registerInfo("127.0.0.1:5"));
            fail("the center refused");
        } catch (TApplicationException e) {
            // The handler's exception reaches the client as a TApplicationException of type
            // MISSING_RESULT that keeps its message.
            assertEquals(TApplicationException.MISSING_RESULT, e.getType());
            assertTrue(e.getMessage(), e.getMessage().contains("refused"));
        }
        // the client still works afterwards
        assertEquals(CENTER.pingAddress, client.ping());
    }

    @Test(timeout = 20000)
    public void asyncCallsDeliverToTheirCallbacks() throws Exception {
        // A value unlike the first test's, so the check below shows this run's answer.
        CENTER.registerResult = EnumRegisterResult.RegisterResultUpdate;
        RegisterServiceClient client = RegisterServiceClientFactory.getInstance()
                .updateRegisterServiceClient(new URL("127.0.0.1:" + port), null);
        CompletableFuture<Address> ping = new CompletableFuture<Address>();
        CompletableFuture<ServerConfInfo> serverConf = new CompletableFuture<ServerConfInfo>();
        CompletableFuture<CommonConfInfo> commonConf = new CompletableFuture<CommonConfInfo>();
        CompletableFuture<RegisterResult> registered = new CompletableFuture<RegisterResult>();
        CompletableFuture<SubscribeResult> subscribed = new CompletableFuture<SubscribeResult>();
        CompletableFuture<Void> sent = new CompletableFuture<Void>();
        // All six calls are issued back to back on one client before any result is awaited; each
        // future completes from its own callback.
        client.asyncPing(RegisterServiceTestSupport.to(ping));
        client.asyncQueryServerConf("srv", "127.0.0.9", RegisterServiceTestSupport.to(serverConf));
        client.asyncQueryCommonConf("127.0.0.1", RegisterServiceTestSupport.to(commonConf));
        client.asyncRegisterProviders(registerInfo("127.0.0.1:5"), RegisterServiceTestSupport.to(registered));
        client.asyncSubProviders(subscribeInfo(), RegisterServiceTestSupport.to(subscribed));
        client.asyncSendContainerInfo(new ContainerInfo(), RegisterServiceTestSupport.to(sent));

        assertEquals(CENTER.pingAddress, ping.get(5, TimeUnit.SECONDS));
        assertEquals("srv", serverConf.get(5, TimeUnit.SECONDS).getName());
        assertEquals(4, commonConf.get(5, TimeUnit.SECONDS).getReconnection().getCount());
        assertEquals(EnumRegisterResult.RegisterResultUpdate,
                registered.get(5, TimeUnit.SECONDS).getProviderInfos().get(0).getRegisterResult());
        assertEquals("svc", subscribed.get(5, TimeUnit.SECONDS).getServiceInfos().get(0).getServiceId());
        // Only checks that the Void reply arrived without error; get throws otherwise.
        sent.get(5, TimeUnit.SECONDS);

        CENTER.registerResult = null;
        CompletableFuture<RegisterResult> refused = new CompletableFuture<RegisterResult>();
        // With registerResult null the callback gets onError, which to() turns into an
        // ExecutionException from get.
        client.asyncRegisterProviders(registerInfo("127.0.0.1:5"), RegisterServiceTestSupport.to(refused));
        try {
            refused.get(5, TimeUnit.SECONDS);
            fail("the center refused");
        } catch (ExecutionException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof TApplicationException);
        }
    }

    @Test(timeout = 20000)
    public void pushesStartOnceAndReachTheRegisteredCallback() throws Exception {
        // RegisterCenterProxy started pushes; starting them again (as the first client heartbeat
        // does through reCreate) keeps its one push connection
        RegisterCenterProxy proxy = RegisterCenterProxy.getInstance();
        // Waits up to 10 s for the callback the server queues when the proxy's push start arrives;
        // it may already be queued from an earlier test's use of the proxy.
        assertNotNull("the proxy starts pushes", CENTER.pushers.poll(10, TimeUnit.SECONDS));
        proxy.reCreate();
        // queued after reCreate's push start, so that start has been sent
        proxy.ping();
        // An empty poll after one second shows that no second pushUpdateInfo reached the server.
        assertNull("a second push connection", CENTER.pushers.poll(1, TimeUnit.SECONDS));

        // a callback registered for another name leaves the one of pushUpdateInfo
        RegisterServiceClient client = RegisterServiceClientFactory.getInstance()
                .updateRegisterServiceClient(new URL("127.0.0.1:" + port), null);
        // Completed by the push callback below, with the pushed list or its error.
        CompletableFuture<List<UpdateInfo>> pushed = new CompletableFuture<List<UpdateInfo>>();
        client.registerPushCallback("pushUpdateInfo", new AsyncPushMethodCallback<List<UpdateInfo>>() {
            public void onComplete(List<UpdateInfo> response) {
                pushed.complete(response);
            }

            public void onError(Exception exception) {
                pushed.completeExceptionally(exception);
            }
        });
        client.registerPushCallback("noSuchPush", null);
        // Opens this client's push, so the server queues one more callback in pushers.
        client.asyncPushInit();
        List<UpdateInfo> update = Collections.singletonList(new UpdateInfo().setAddress("127.0.0.1:9"));
        // Completing that server-side callback sends the list to the client, whose callback for
        // pushUpdateInfo completes pushed.
        CENTER.pushers.poll(10, TimeUnit.SECONDS).onComplete(update);
        assertEquals(update, pushed.get(5, TimeUnit.SECONDS));
    }
}
