/*
 * Tests the Server lifecycle against one configuration written in configure(). It holds three
 * servers on free loopback ports: two tcp and one http. Each test creates a server by its
 * configured name through ServerFactory, registers RegisterService processors before and after
 * serve(), and checks that pings answer with an address whose port is 1. It also checks that pings
 * for removed services fail. configure() must run before any createServer call, since the factory
 * looks servers up by name in that configuration. The TAsyncClientManager shared by a test's pings
 * is stopped after each test.
 */
package com.torrinex.rtp.server;

import static com.torrinex.rtp.RegisterServiceTestSupport.SERVICE;
import static com.torrinex.rtp.RegisterServiceTestSupport.accepts;
import static com.torrinex.rtp.RegisterServiceTestSupport.freePort;
import static com.torrinex.rtp.RegisterServiceTestSupport.multiplexed;
import static com.torrinex.rtp.RegisterServiceTestSupport.pingTcp;
import static com.torrinex.rtp.RegisterServiceTestSupport.to;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrinex.rtp.Address;
import com.torrinex.rtp.RegisterService;
import com.torrinex.rtp.RegisterServiceTestSupport;
import com.torrinex.rtp.async.client.AsyncHttpClientManager;
import com.torrinex.rtp.async.client.AsyncHttpClientTransport;
import com.torrinex.rtp.core.control.MessageHeadProtocol;
import com.torrinex.rtp.core.process.Processor;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.async.TAsyncClientManager;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServerTest {
    /**
     * Set once in configure(); each configured server has its own port, so the restart test never
     * competes with the others for a listener.
     */
    private static int tcpPort;
    private static int httpPort;
    private static int restartPort;
    /**
     * JUnit builds a new instance per test, so each test gets a fresh manager, and stopManager()
     * stops it.
     */
    private final TAsyncClientManager manager = new TAsyncClientManager();

    private static String server(String name, String protocol, int port) {
        return "<server name=\"" + name + "\" protocol=\"" + protocol + "\" listenIp=\"127.0.0.1\" port=\"" + port
                + "\" IOthreadcount=\"2\" workerthreadcount=\"2\" controllerPort=\"3511\"/>";
    }

    @BeforeClass
    public static void configure() throws Exception {
        tcpPort = freePort();
        httpPort = freePort();
        restartPort = freePort();
        // centerEnable is false, so no server in this class needs a registry center.
        RegisterServiceTestSupport.initConfig("<rtp centerEnable=\"false\">" + server("tcp", "tcp", tcpPort)
                + server("web", "http", httpPort) + server("again", "tcp", restartPort) + "</rtp>");
    }

    @After
    public void stopManager() {
        manager.stop();
    }

    private static RegisterService.AsyncProcessor<RegisterServiceTestSupport> processor() {
        return new RegisterService.AsyncProcessor<RegisterServiceTestSupport>(new RegisterServiceTestSupport());
    }

    /**
     * Polls accepts(port) every 50 ms until it equals accepting, failing after 10 s; needed where
     * the listener opens or closes on another thread.
     */
    private static void awaitAccepting(int port, boolean accepting) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (accepts(port) != accepting) {
            if (System.currentTimeMillis() > end) fail("port " + port + (accepting ? " refuses" : " accepts") + " connections");
            Thread.sleep(50);
        }
    }

    /**
     * Passes only if the ping fails with a cause whose message starts with "Service name not
     * found"; any answer fails the test.
     */
    private void assertNotFound(String service) throws Exception {
        try {
            pingTcp(manager, tcpPort, service);
            fail("unregistered service answered");
        } catch (ExecutionException e) {
            assertTrue(e.getCause().getMessage().startsWith("Service name not found"));
        }
    }

    @Test(timeout = 30000)
    public void tcpServesProcessorsRegisteredBeforeAndAfterServeUntilUnregistered() throws Exception {
        Server server = ServerFactory.getInstance().createServer("tcp");
        // no getServiceName(): named after the class name before '$'
        server.registerProcessor(processor());
        server.serve();
        server.registerProcessor("late", processor());
        try {
            assertEquals(1, pingTcp(manager, tcpPort, SERVICE).getPort());
            assertEquals(1, pingTcp(manager, tcpPort, "late").getPort());

            // a second server on the port in use serves nothing and tells no listener it started
            Server busy = new Server(server.getServerInfo());
            busy.init();
            List<String> events = new CopyOnWriteArrayList<String>();
            busy.addListener(event -> events.add(event.getType()));
            busy.serve();
            assertFalse(busy.isServing());
            assertEquals(Collections.emptyList(), events);

            // Removal by name takes effect at once: the next ping for "late" is refused while
            // SERVICE still answers.
            server.unregisterProcessor("late");
            assertNotFound("late");
            assertEquals(1, pingTcp(manager, tcpPort, SERVICE).getPort());
            // The list holds a new processor instance, not the registered one, yet SERVICE is
            // removed, so removal goes by the derived service name.
            server.unregisterProcessorList(Collections.<Processor>singletonList(processor()));
            assertNotFound(SERVICE);
        } finally {
            // Stops in finally so the port is freed even when an assertion fails.
            server.stop0();
        }
    }

    @Test(timeout = 30000)
    public void httpServesProcessorsRegisteredBeforeAndAfterServe() throws Exception {
        Server server = ServerFactory.getInstance().createServer("web");
        server.registerProcessor(processor());
        server.serve();
        server.registerProcessor("late", processor());
        // Jetty starts on the serving thread
        awaitAccepting(httpPort, true);
        AsyncHttpClientManager httpManager = new AsyncHttpClientManager();
        // One transport to the root path serves both clients built in the loop below.
        AsyncHttpClientTransport transport = httpManager.getTransport("http://127.0.0.1:" + httpPort + "/");
        try {
            for (String service : new String[] {SERVICE, "late"}) {
                CompletableFuture<Address> result = new CompletableFuture<Address>();
                // Each service name gets its own client, multiplexed by name over
                // MessageHeadProtocol on the shared transport.
                new RegisterService.AsyncClient(multiplexed(new MessageHeadProtocol.Factory(), service), httpManager, transport)
                        .ping(to(result));
                assertEquals(1, result.get(10, TimeUnit.SECONDS).getPort());
            }
        } finally {
            // The transport is closed before the server is stopped.
            transport.close();
            server.stop0();
        }
    }

    @Test(timeout = 30000)
    public void stop0AndStopEndServingAndServeStartsAgainAfterStop0() throws Exception {
        Server server = ServerFactory.getInstance().createServer("again");
        List<String> events = new CopyOnWriteArrayList<String>();
        // Records each lifecycle event type; after stop() the last one must be Lifecycle.STOPED.
        server.addListener(event -> events.add(event.getType()));
        server.registerProcessor(processor());
        server.serve();
        assertEquals(1, pingTcp(manager, restartPort, SERVICE).getPort());

        server.stop0();
        assertFalse(server.isServing());
        // stop0() can return before the listener is closed, so the test waits until the port
        // refuses connections.
        awaitAccepting(restartPort, false);

        // The same instance serves again after stop0(), with its earlier registration still in
        // place.
        server.serve();
        assertEquals(1, pingTcp(manager, restartPort, SERVICE).getPort());
        server.stop();
        assertFalse(server.isServing());
        assertEquals(Lifecycle.STOPED, events.get(events.size() - 1));
        awaitAccepting(restartPort, false);
    }
}
