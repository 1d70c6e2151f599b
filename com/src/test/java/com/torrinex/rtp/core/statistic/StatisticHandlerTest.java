/*
 * Runs a Thrift nonblocking server on a loopback port chosen by the OS and drives it with async
 * clients, then reads the events RecordingStatisticService gathered to check which phases fire for
 * each operation on each side. Events from every test and connection land in one static queue, so
 * each test keeps only its own by matching the client connection's local port. Server events carry
 * that port as the target port and client events carry it as the local port. Both tests stop the
 * server and the client manager in finally.
 */
package com.torrinex.rtp.core.statistic;

import static com.torrinex.rtp.RegisterServiceTestSupport.SERVICE;
import static com.torrinex.rtp.RegisterServiceTestSupport.multiplexed;
import static com.torrinex.rtp.RegisterServiceTestSupport.to;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.torrinex.rtp.RegisterInfo;
import com.torrinex.rtp.RegisterResult;
import com.torrinex.rtp.RegisterService;
import com.torrinex.rtp.RegisterServiceTestSupport;
import com.torrinex.rtp.ServerConfInfo;
import com.torrinex.rtp.UpdateInfo;
import com.torrinex.rtp.core.Constants;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.async.AsyncPushMethodCallback;
import org.apache.thrift.async.TAsyncClientManager;
import org.apache.thrift.server.TServer;
import org.apache.thrift.transport.TNonblockingServerSocket;
import org.apache.thrift.transport.TNonblockingSocket;
import org.junit.Test;

public class StatisticHandlerTest {

    @Test
    public void serverAndClientCallsFireTheirPhases() throws Exception {
        // Port 0 lets the OS pick a free port, and socket.getPort() reads it back for the clients
        // and the assertions.
        TNonblockingServerSocket socket = new TNonblockingServerSocket(new InetSocketAddress("127.0.0.1", 0));
        TServer server = RegisterServiceTestSupport.serveTcp(socket, new RegisterServiceTestSupport().processor());
        TAsyncClientManager manager = new TAsyncClientManager();
        try {
            TNonblockingSocket transport = new TNonblockingSocket("127.0.0.1", socket.getPort());
            CompletableFuture<ServerConfInfo> conf = new CompletableFuture<ServerConfInfo>();
            // Both calls use this one transport, so they share one local port, which is the key
            // the event filter matches below.
            new RegisterService.AsyncClient(multiplexed(SERVICE), manager, transport).queryServerConf("srv", "127.0.0.1", to(conf));
            // Waiting for the reply makes sure the connection is open before its local port is
            // read, and that the first call's events come before the second's.
            conf.get(5, TimeUnit.SECONDS);
            int clientPort = transport.getSocketChannel().socket().getLocalPort();
            CompletableFuture<RegisterResult> refused = new CompletableFuture<RegisterResult>();
            // This registration is expected to fail, so its future completes exceptionally and
            // each side should record a FAIL phase.
            new RegisterService.AsyncClient(multiplexed(SERVICE), manager, transport).registerProviders(new RegisterInfo(), to(refused));
            try {
                // Only ExecutionException is swallowed; a timeout or interruption still ends the
                // test.
                refused.get(5, TimeUnit.SECONDS);
            } catch (ExecutionException expected) {
            }
            // A fire with no event must return without throwing; the loop below counts only events
            // that carry this connection's port.
            StatisticHandler.getInstance().fire(null, Constants.Phase.AFTER);

            // the client events follow the callbacks; the server's come before its replies
            List<String> serverSeen = new ArrayList<String>();
            List<String> clientSeen = new ArrayList<String>();
            // Polls in 100 ms steps for at most five seconds and stops once both client events
            // have arrived.
            long deadline = System.currentTimeMillis() + 5000;
            while (clientSeen.size() < 2 && System.currentTimeMillis() < deadline) {
                StatisticEvent event = RecordingStatisticService.EVENTS.poll(100, TimeUnit.MILLISECONDS);
                if (event == null) {
                    continue;
                }
                // On the server side the client is the remote end, so its local port shows up as
                // the event's target port.
                if (event.getSide() == Constants.Side.SERVER && event.getTargetPort() == clientPort) {
                    assertEquals(SERVICE, event.getService());
                    assertEquals("127.0.0.1", event.getTargetHost());
                    serverSeen.add(event.getPhase() + " " + event.getOperation());
                } else if (event.getSide() == Constants.Side.CLIENT && event.getLocalPort() == clientPort) {
                    assertEquals(SERVICE, event.getService());
                    assertEquals("127.0.0.1", event.getTargetHost());
                    assertEquals(socket.getPort(), event.getTargetPort());
                    clientSeen.add(event.getPhase() + " " + event.getOperation());
                }
            }
            // The server records BEFORE and AFTER for the call that succeeded, then BEFORE and
            // FAIL for the failing one.
            assertEquals("[BEFORE queryServerConf, AFTER queryServerConf, BEFORE registerProviders, FAIL registerProviders]",
                    serverSeen.toString());
            // The client side records only the outcome phase of each call, not BEFORE.
            assertEquals("[AFTER queryServerConf, FAIL registerProviders]", clientSeen.toString());
        } finally {
            server.stop();
            manager.stop();
        }
    }

    @Test
    public void pushInitIsAnOperationWithoutService() throws Exception {
        TNonblockingServerSocket socket = new TNonblockingServerSocket(new InetSocketAddress("127.0.0.1", 0));
        RegisterServiceTestSupport center = new RegisterServiceTestSupport();
        TServer server = RegisterServiceTestSupport.serveTcp(socket, center.processor());
        TAsyncClientManager manager = new TAsyncClientManager();
        try {
            TNonblockingSocket transport = new TNonblockingSocket("127.0.0.1", socket.getPort());
            // pushInit takes no callback; the test support parks a push callback in center.pushers
            // instead of replying.
            new RegisterService.AsyncClient(multiplexed(SERVICE), manager, transport).pushInit();
            // Holding the callback lets the test decide when a push is sent to the client.
            AsyncPushMethodCallback<List<UpdateInfo>> pusher = center.pushers.poll(5, TimeUnit.SECONDS);
            assertNotNull(pusher);
            // Completing with an empty list sends one push to this client connection, which fires
            // the client event checked below.
            pusher.onComplete(Collections.<UpdateInfo>emptyList());

            // the push arriving on its connection is recorded under the push start's name, which
            // the multiplexed protocol sends without "service:"
            int clientPort = transport.getSocketChannel().socket().getLocalPort();
            StatisticEvent event;
            // Skips events from other tests and connections until a client event on this
            // connection's port appears; each poll waits up to five seconds, and a null result
            // fails the test.
            do {
                event = RecordingStatisticService.EVENTS.poll(5, TimeUnit.SECONDS);
                assertNotNull(event);
            } while (event.getSide() != Constants.Side.CLIENT || event.getLocalPort() != clientPort);
            // The push is recorded only with the AFTER phase, under the operation name pushInit.
            assertEquals("AFTER pushInit null", event.getPhase() + " " + event.getOperation() + " " + event.getService());
        } finally {
            server.stop();
            manager.stop();
        }
    }
}
