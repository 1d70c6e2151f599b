/*
 * Runs a threaded-selector Thrift server on an ephemeral loopback port for each test, serving the
 * support handler's multiplexed processor. Async RegisterService clients drive it through one
 * shared TAsyncClientManager. The tests check that a reply carries its call's seqid and that a
 * call failing on its connection reports one error even with a timeout set. They also check that
 * unknown methods and unknown services both end as UNKNOWN_METHOD, and that pushes sent from many
 * threads arrive beside ordinary calls on the same connection. stop() stops the server and then
 * the manager.
 */
package org.apache.thrift.server;

import static com.torrinex.rtp.RegisterServiceTestSupport.SERVICE;
import static com.torrinex.rtp.RegisterServiceTestSupport.multiplexed;
import static com.torrinex.rtp.RegisterServiceTestSupport.to;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrinex.rtp.Address;
import com.torrinex.rtp.RegisterService;
import com.torrinex.rtp.RegisterServiceTestSupport;
import com.torrinex.rtp.ServerConfInfo;
import com.torrinex.rtp.UpdateInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TBaseAsyncProcessor;
import org.apache.thrift.TException;
import org.apache.thrift.TMultiplexedProcessor;
import org.apache.thrift.async.AsyncMethodCallback;
import org.apache.thrift.async.AsyncPushMethodCallback;
import org.apache.thrift.async.TAsyncClientManager;
import org.apache.thrift.async.TAsyncMethodCall;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TProtocolDecorator;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.transport.TNonblockingServerSocket;
import org.apache.thrift.transport.TNonblockingSocket;
import org.apache.thrift.transport.TNonblockingTransport;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jar's TThreadedSelectorServer on the fork's frame buffers and multiplexed processor.
 */
public class TThreadedSelectorServerTest {
    private final RegisterServiceTestSupport handler = new RegisterServiceTestSupport();
    /**
     * Kept as a field so a test can register further services on the running server.
     */
    private final TMultiplexedProcessor processor = handler.processor();
    private final TAsyncClientManager manager = new TAsyncClientManager();
    private TServer server;
    private int port;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the clients.
        TNonblockingServerSocket socket = new TNonblockingServerSocket(new InetSocketAddress("127.0.0.1", 0));
        port = socket.getPort();
        server = RegisterServiceTestSupport.serveTcp(socket, processor);
    }

    @After
    public void stop() {
        server.stop();
        manager.stop();
    }

    /**
     * Takes an explicit protocol factory and transport, so a test can rewrite messages or share
     * one connection among clients.
     */
    private RegisterService.AsyncClient client(TProtocolFactory factory, TNonblockingTransport transport) {
        return new RegisterService.AsyncClient(factory, manager, transport);
    }

    private RegisterService.AsyncClient client(String service) throws Exception {
        // Each call opens a new connection.
        return client(multiplexed(service), new TNonblockingSocket("127.0.0.1", port));
    }

    /**
     * Returns the failure cause; a normal completion fails the test, and a timeout throws
     * TimeoutException out of the test.
     */
    private static Throwable error(CompletableFuture<?> future) throws Exception {
        try {
            future.get(5, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            return e.getCause();
        }
        fail("no error");
        return null;
    }

    @Test
    public void callIsAnsweredWithItsSeqId() throws Exception {
        final List<Integer> readSeqIds = Collections.synchronizedList(new java.util.ArrayList<Integer>());
        // Rewrites each outgoing seqid to 77 and records the seqid of each message read, so the
        // test can see what the server echoed.
        TProtocolFactory factory = transport -> new TProtocolDecorator(multiplexed(SERVICE).getProtocol(transport)) {
            public void writeMessageBegin(TMessage message) throws TException {
                super.writeMessageBegin(new TMessage(message.name, message.type, 77));
            }

            public TMessage readMessageBegin() throws TException {
                TMessage message = super.readMessageBegin();
                readSeqIds.add(message.seqid);
                return message;
            }
        };
        CompletableFuture<ServerConfInfo> result = new CompletableFuture<ServerConfInfo>();
        client(factory, new TNonblockingSocket("127.0.0.1", port)).queryServerConf("srv", "127.0.0.9", to(result));

        ServerConfInfo conf = result.get(5, TimeUnit.SECONDS);
        assertEquals("srv", conf.getName());
        assertEquals("127.0.0.9", conf.getListenIP());
        // At least one reply was read, and every seqid read was 77.
        assertTrue(!readSeqIds.isEmpty() && new HashSet<Integer>(readSeqIds).equals(Collections.singleton(77)));
    }

    @Test(timeout = 20000)
    public void callFailingOnItsConnectionIsToldOnceThoughItHasATimeout() throws Exception {
        final AtomicInteger errors = new AtomicInteger();
        // A loopback server socket that accepts one connection and closes it at once, so the ping
        // fails on its connection.
        try (ServerSocket closing = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            RegisterService.AsyncClient client = client(multiplexed(SERVICE), new TNonblockingSocket("127.0.0.1", closing.getLocalPort()));
            // With a 300 ms timeout and a 1000 ms wait past it, both the connection failure and
            // the timeout have had their chance; the count must still be 1.
            client.setTimeout(300);
            client.ping(new AsyncMethodCallback<Address>() {
                public void onComplete(Address response) {
                }

                public void onError(Exception exception) {
                    errors.incrementAndGet();
                }
            });
            closing.accept().close();
            // past the timeout
            Thread.sleep(1000);
        }
        assertEquals(1, errors.get());
    }

    @Test
    public void unknownMethodAndServiceReachOnError() throws Exception {
        // Registers "empty" with no process map, so the service exists but knows no method.
        processor.registerProcessor("empty", new TBaseAsyncProcessor<Object>(handler, null, null));
        CompletableFuture<Address> noMethod = new CompletableFuture<Address>();
        client("empty").ping(to(noMethod));
        CompletableFuture<Address> noService = new CompletableFuture<Address>();
        client("nosuch").ping(to(noService));

        assertEquals(TApplicationException.UNKNOWN_METHOD, ((TApplicationException) error(noMethod)).getType());
        // A service name that is not registered ends with the same UNKNOWN_METHOD type as a
        // missing method.
        assertEquals(TApplicationException.UNKNOWN_METHOD, ((TApplicationException) error(noService)).getType());
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Test
    public void pushesFromAnyThreadReachTheClientBesideCalls() throws Exception {
        // One socket is shared by the push client and every caller below.
        TNonblockingSocket transport = new TNonblockingSocket("127.0.0.1", port);
        RegisterService.AsyncClient pushClient = client(multiplexed(SERVICE), transport);
        // Builds the push method map; the pushUpdateInfo entry then gets a callback that queues
        // each received service id.
        pushClient.initPushMethodCall();
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        ((TAsyncMethodCall) pushClient.getPushMethodCallMap().get("pushUpdateInfo")).setMethodCallback(
                new AsyncPushMethodCallback<List<UpdateInfo>>() {
                    public void onComplete(List<UpdateInfo> response) {
                        for (UpdateInfo info : response) {
                            received.add(info.getServiceId());
                        }
                    }

                    public void onError(Exception exception) {
                    }
                });
        // pushInit makes the server hand a pusher to the handler, which the test takes from
        // handler.pushers.
        pushClient.pushInit();
        final AsyncPushMethodCallback<List<UpdateInfo>> pusher = handler.pushers.poll(5, TimeUnit.SECONDS);
        assertNotNull(pusher);

        ExecutorService pushThreads = Executors.newFixedThreadPool(4);
        for (int i = 0; i < 100; i++) {
            final String id = "s" + i;
            // 100 pushes are sent from 4 threads at once, competing with the calls below for the
            // connection.
            pushThreads.submit(() -> {
                pusher.onComplete(Collections.singletonList(new UpdateInfo().setServiceId(id)));
                return null;
            });
        }
        // ordinary calls on the same connection, one client per call as ThriftCaller makes them
        for (int i = 0; i < 20; i++) {
            RegisterService.AsyncClient caller = client(multiplexed(SERVICE), transport);
            // Each caller shares the push map, so a push that arrives while it waits for its reply
            // still reaches the push callback.
            caller.setPushMethodCallMap(pushClient.getPushMethodCallMap());
            CompletableFuture<Address> pong = new CompletableFuture<Address>();
            caller.ping(to(pong));
            assertEquals(1, pong.get(5, TimeUnit.SECONDS).getPort());
        }
        pushThreads.shutdown();
        assertTrue(pushThreads.awaitTermination(5, TimeUnit.SECONDS));
        // a push on an idle connection
        pusher.onComplete(Collections.singletonList(new UpdateInfo().setServiceId("last")));

        Set<String> ids = new HashSet<String>();
        // Exactly 101 polls (100 concurrent pushes plus "last") into a set of size 101 proves each
        // distinct push arrived.
        for (int i = 0; i < 101; i++) {
            String id = received.poll(5, TimeUnit.SECONDS);
            assertNotNull("pushes received: " + ids.size(), id);
            ids.add(id);
        }
        assertEquals(101, ids.size());
    }
}
