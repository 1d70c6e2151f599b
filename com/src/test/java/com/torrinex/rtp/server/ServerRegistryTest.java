/*
 * Starts a fake center that accepts registrations and configures three servers, srv, listed and
 * listened, with the center enabled and heartbeats and monitoring off. The tests check that
 * processors registered in several ways end up in a server's monitored service names once it
 * serves. They check that ServiceRegistryRpcCall puts itself back on its queue when the center
 * reports an error or the call fails. They also check that ServerRegistryService registers names
 * through its work pool. srv is created once and shared by the tests, and center.registerResult is
 * shared state that one test changes and restores in finally.
 */
package com.torrinex.rtp.server;

import static com.torrinex.rtp.RegisterServiceTestSupport.SERVICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrinex.rtp.EnumRegisterResult;
import com.torrinex.rtp.ProviderInfo;
import com.torrinex.rtp.RegisterInfo;
import com.torrinex.rtp.RegisterService;
import com.torrinex.rtp.RegisterServiceTestSupport;
import com.torrinex.rtp.core.control.MessageHeadProtocol;
import com.torrinex.rtp.core.process.Processor;
import com.torrinex.rtp.registry.RegistryCall;
import com.torrinex.rtp.rpc.RegisterCenterProxy;
import com.torrinex.rtp.server.registry.ServerRegistryService;
import com.torrinex.rtp.server.registry.work.ServiceRegistryRpcCall;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.thrift.transport.TNonblockingServerSocket;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServerRegistryTest {
    private static final RegisterServiceTestSupport center = new RegisterServiceTestSupport();
    private static Server server;

    private static String server(String name) throws Exception {
        return "<server name=\"" + name + "\" protocol=\"tcp\" listenIp=\"127.0.0.1\" port=\"" + RegisterServiceTestSupport.freePort()
                + "\" IOthreadcount=\"2\" workerthreadcount=\"2\" controllerPort=\"3511\"/>";
    }

    @BeforeClass
    public static void configure() throws Exception {
        // Set before anything registers, so every registration the center sees succeeds until a
        // test changes it.
        center.registerResult = EnumRegisterResult.RegisterResultSuccess;
        TNonblockingServerSocket socket = new TNonblockingServerSocket(new InetSocketAddress("127.0.0.1", 0));
        RegisterServiceTestSupport.serveTcp(socket, center.processor(), new MessageHeadProtocol.Factory());
        RegisterServiceTestSupport.initConfig("<rtp centerEnable=\"true\">" + server("srv") + server("listed") + server("listened")
                + "<center rpcUrl=\"127.0.0.1:" + socket.getPort() + "\"/>"
                + "<registry/><monitor enable=\"false\"/><heartBeat enable=\"false\"/>"
                + "<heartBeatClient enable=\"false\"/><monitorClient enable=\"false\"/><clientRetry/></rtp>");
        // createServer takes the name of a configured entry, so it runs after initConfig.
        server = ServerFactory.getInstance().createServer("srv");
    }

    private static RegisterService.AsyncProcessor<RegisterServiceTestSupport> processor() {
        return new RegisterService.AsyncProcessor<RegisterServiceTestSupport>(new RegisterServiceTestSupport());
    }

    /**
     * Polls every 50 ms and fails after 15 seconds, printing the names registered so far.
     */
    private static void awaitMonitored(Server server, String... names) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!server.getMonitorServiceNames().containsAll(Arrays.asList(names))) {
            if (System.currentTimeMillis() > end) fail("not registered: " + server.getMonitorServiceNames());
            Thread.sleep(50);
        }
    }

    @Test(timeout = 30000)
    public void startedEventRegistersTheNamesQueuedBeforeServe() throws Exception {
        // Both processors are added before serve; the unnamed one is expected under SERVICE and
        // the named one under second, once the server starts.
        server.registerProcessor(processor());
        server.registerProcessor("second", processor());
        server.serve();
        awaitMonitored(server, SERVICE, "second");
    }

    @Test(timeout = 30000)
    public void processorListAndProcessorsBehindAUserListenerAreRegistered() throws Exception {
        Server listed = ServerFactory.getInstance().createServer("listed");
        listed.registerProcessorList(Collections.<Processor>singletonList(processor()));
        listed.serve();
        Server listened = ServerFactory.getInstance().createServer("listened");
        List<String> events = new CopyOnWriteArrayList<String>();
        // With a user listener added, registration must still happen, and the listener must see
        // exactly one STARTED event.
        listened.addListener(event -> events.add(event.getType()));
        listened.registerProcessor(processor());
        listened.serve();
        awaitMonitored(listed, SERVICE);
        awaitMonitored(listened, SERVICE);
        assertEquals(Collections.singletonList(Lifecycle.STARTED), events);
    }

    @Test(timeout = 30000)
    public void errorResultOrFailedCallQueuesTheCallAgain() throws Exception {
        BlockingQueue<RegistryCall<?>> queue = new LinkedBlockingQueue<RegistryCall<?>>();
        RegisterInfo info = new RegisterInfo().setAddress("127.0.0.1:1").setProviderInfos(
                Arrays.asList(new ProviderInfo().setServiceId("retried"), new ProviderInfo().setServiceId("retried2")));
        // The call gets its own queue, so the test can see whether it queued itself again.
        ServiceRegistryRpcCall call = new ServiceRegistryRpcCall(info, "srv", queue);
        try {
            // The center answers with an error result, which should put the call back on its
            // queue.
            center.registerResult = EnumRegisterResult.RegisterResultError;
            call.run();
            // queued once for both failed providers
            assertEquals(Collections.singletonList(call), Arrays.asList(queue.toArray()));
            // Empties the queue so the next check sees only the second requeue.
            queue.poll();
            // A null result makes the call fail, and that must requeue it as well.
            center.registerResult = null;
            call.run();
            assertEquals(call, queue.poll());
        } finally {
            center.registerResult = EnumRegisterResult.RegisterResultSuccess;
        }
        // Neither attempt succeeded, so nothing is left queued and retried must not appear among
        // srv's monitored names.
        assertTrue(queue.isEmpty() && !server.getMonitorServiceNames().contains("retried"));
    }

    @Test(timeout = 30000)
    public void doRegisterTaskRegistersThroughTheWorkPool() throws Exception {
        // the center client is already in use, as in a server that has registered before
        RegisterCenterProxy.getInstance();
        // doRegisterTask returns true before the name shows up, so the registration runs
        // asynchronously and is awaited.
        assertTrue(ServerRegistryService.getInstance().doRegisterTask(Collections.singletonList("pooled"), server.getServerInfo(), "register"));
        awaitMonitored(server, "pooled");
    }
}
