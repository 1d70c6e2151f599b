/*
 * Runs AysncHttpServer instances on free loopback ports and calls them with RegisterService async
 * clients over AsyncHttpClientManager transports. The tests check that a call answers over HTTP,
 * that a second server on a taken port does not serve, and that a call to a port with nothing
 * listening fails into its callback and marks the client. They also check that two URLs from one
 * manager reach their own servers, and that context headers travel only with one request and its
 * reply. Each test closes its transports and stops its servers in finally.
 */
package com.torrinex.rtp.async.server;

import static com.torrinex.rtp.RegisterServiceTestSupport.SERVICE;
import static com.torrinex.rtp.RegisterServiceTestSupport.freePort;
import static com.torrinex.rtp.RegisterServiceTestSupport.multiplexed;
import static com.torrinex.rtp.RegisterServiceTestSupport.to;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrinex.rtp.Address;
import com.torrinex.rtp.RegisterService;
import com.torrinex.rtp.RegisterServiceTestSupport;
import com.torrinex.rtp.ServerConfInfo;
import com.torrinex.rtp.async.client.AsyncHttpClientManager;
import com.torrinex.rtp.async.client.AsyncHttpClientTransport;
import com.torrinex.rtp.core.ContextHelper;
import com.torrinex.rtp.core.control.MessageHeadProtocol;

import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TProcessor;
import org.apache.thrift.async.AsyncMethodCallback;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocolFactory;
import org.junit.Test;

public class AysncHttpServerTest {

    /** queryServerConf answers its thread as name and the context header "caller" as listenIP. */
    static class Echo extends RegisterServiceTestSupport {
        @Override
        public void queryServerConf(String serverName, String ip, AsyncMethodCallback<ServerConfInfo> resultHandler) {
            // Passes the serving thread's name and the header "caller" to the base handler, which
            // echoes them back as name and listenIP, so the client learns both.
            super.queryServerConf(Thread.currentThread().getName(), ContextHelper.getHeader("caller"), resultHandler);
        }
    }

    private static AysncHttpServer serve(int port, TProcessor processor, TProtocolFactory factory) {
        // The listening address comes from address(...) below.
        AysncHttpServer.Args args = new AysncHttpServer.Args(null);
        args.processor(processor).protocolFactory(factory).address(new InetSocketAddress("127.0.0.1", port));
        AysncHttpServer server = new AysncHttpServer(args);
        // Called on the test thread and returns, since the tests go on to check isServing and make
        // calls.
        server.serve();
        return server;
    }

    @Test
    public void callOverHttp() throws Exception {
        int port = freePort();
        AysncHttpServer server = serve(port, new RegisterServiceTestSupport().processor(), new TBinaryProtocol.Factory());
        // the port is in use
        AysncHttpServer busy = serve(port, new RegisterServiceTestSupport().processor(), new TBinaryProtocol.Factory());
        assertTrue(server.isServing());
        // serve does not throw on the second bind; the server just reports that it is not serving.
        assertFalse(busy.isServing());
        AsyncHttpClientManager manager = new AsyncHttpClientManager();
        AsyncHttpClientTransport transport = manager.getTransport("http://127.0.0.1:" + port + "/");
        // A second free port that no server binds, so calls through this transport find nothing
        // listening.
        AsyncHttpClientTransport nowhere = manager.getTransport("http://127.0.0.1:" + freePort() + "/");
        try {
            CompletableFuture<ServerConfInfo> result = new CompletableFuture<ServerConfInfo>();
            // Binary multiplexed protocol under SERVICE, matching the server's TBinaryProtocol and
            // multiplexed processor.
            new RegisterService.AsyncClient(multiplexed(SERVICE), manager, transport).queryServerConf("srv", "127.0.0.9", to(result));

            ServerConfInfo conf = result.get(5, TimeUnit.SECONDS);
            assertEquals("srv", conf.getName());
            assertEquals("127.0.0.9", conf.getListenIP());

            // a call that fails is told to its client too
            RegisterService.AsyncClient client = new RegisterService.AsyncClient(multiplexed(SERVICE), manager, nowhere);
            CompletableFuture<Address> failed = new CompletableFuture<Address>();
            client.ping(to(failed));
            try {
                failed.get(5, TimeUnit.SECONDS);
                fail("nothing listens");
            } catch (ExecutionException expected) {
            }
            // The failure is recorded on the client as well as given to the callback.
            assertTrue(client.hasError());
        } finally {
            // In finally so the ports are freed even when an assertion fails.
            transport.close();
            nowhere.close();
            server.stop();
        }
    }

    @Test(timeout = 20000)
    public void secondUrlReachesItsOwnServer() throws Exception {
        int portA = freePort();
        int portB = freePort();
        RegisterServiceTestSupport b = new RegisterServiceTestSupport();
        // B answers port 2 and the default is 1, so getting 2 proves the call reached serverB.
        b.pingAddress = new Address("127.0.0.1", 2);
        AysncHttpServer serverA = serve(portA, new RegisterServiceTestSupport().processor(), new TBinaryProtocol.Factory());
        AysncHttpServer serverB = serve(portB, b.processor(), new TBinaryProtocol.Factory());
        AsyncHttpClientManager manager = new AsyncHttpClientManager();
        AsyncHttpClientTransport transportA = manager.getTransport("http://127.0.0.1:" + portA + "/");
        AsyncHttpClientTransport transportB = manager.getTransport("http://127.0.0.1:" + portB + "/");
        try {
            CompletableFuture<Address> result = new CompletableFuture<Address>();
            new RegisterService.AsyncClient(multiplexed(SERVICE), manager, transportB).ping(to(result));
            assertEquals(2, result.get(5, TimeUnit.SECONDS).getPort());
        } finally {
            transportA.close();
            transportB.close();
            serverA.stop();
            serverB.stop();
        }
    }

    @Test(timeout = 20000)
    public void contextHeadersStayWithTheirRequestAndReply() throws Exception {
        int port = freePort();
        // MessageHeadProtocol on both ends; Echo reports the header it sees.
        AysncHttpServer server = serve(port, new Echo().processor(), new MessageHeadProtocol.Factory());
        AsyncHttpClientManager manager = new AsyncHttpClientManager();
        AsyncHttpClientTransport transport = manager.getTransport("http://127.0.0.1:" + port + "/");
        try {
            // Set on the test thread before the call; the request takes it to the server.
            ContextHelper.addHeader("caller", "c1");
            // Holds the serving thread's name, the handler's header and the callback's header, in
            // that order.
            String[] first = queryServerConf(manager, transport);
            // Cleared so the calls below go out without a header.
            ContextHelper.clear();
            // the handler and the reply's callback see the request's header
            assertEquals("c1 c1", first[1] + " " + first[2]);

            // later calls see none, up to one served on the first one's server thread
            String[] next;
            do {
                // Each pass must see no header on either side; a pass served on the first call's
                // thread is where a left-over header would show, reaching it ends the loop, and
                // the test timeout bounds it.
                next = queryServerConf(manager, transport);
                assertEquals("null null", next[1] + " " + next[2]);
            } while (!next[0].equals(first[0]));
        } finally {
            transport.close();
            server.stop();
        }
    }

    /** Answers the serving thread, the handler's and the callback's context header "caller". */
    private static String[] queryServerConf(AsyncHttpClientManager manager, AsyncHttpClientTransport transport) throws Exception {
        final CompletableFuture<String[]> seen = new CompletableFuture<String[]>();
        // A new client per call over the same transport; the header is read inside the callback,
        // on whatever thread delivers it.
        new RegisterService.AsyncClient(multiplexed(new MessageHeadProtocol.Factory(), SERVICE), manager, transport)
                .queryServerConf("srv", null, new AsyncMethodCallback<ServerConfInfo>() {
                    public void onComplete(ServerConfInfo response) {
                        seen.complete(new String[] {response.getName(), response.getListenIP(), ContextHelper.getHeader("caller")});
                    }

                    public void onError(Exception exception) {
                        seen.completeExceptionally(exception);
                    }
                });
        // Waits up to 5 s for the callback; a failure comes out as ExecutionException.
        return seen.get(5, TimeUnit.SECONDS);
    }
}
