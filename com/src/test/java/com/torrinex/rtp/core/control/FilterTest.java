/*
 * Starts a Thrift server with MessageHeadProtocol on a single worker thread, and a
 * RegisterServiceClient from RegisterServiceClientFactory, with the recording and typed filters
 * enabled in the default flow. Each test sets static fields on RecordingFilter or TypedFilter, or
 * a ContextHelper header, before a call. Afterwards it reads what the filters recorded or what
 * Center echoed back. The @After method resets those statics and the context, so a head from one
 * test cannot show up in the next.
 */
package com.torrinex.rtp.core.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.torrinex.rtp.Address;
import com.torrinex.rtp.RegisterServiceClient;
import com.torrinex.rtp.RegisterServiceClientFactory;
import com.torrinex.rtp.RegisterServiceTestSupport;
import com.torrinex.rtp.ServerConfInfo;
import com.torrinex.rtp.beans.URL;
import com.torrinex.rtp.core.ContextHelper;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.async.AsyncMethodCallback;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadedSelectorServer;
import org.apache.thrift.transport.TNonblockingServerSocket;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Message heads between the project's client (RegisterServiceClient) and a server using
 * MessageHeadProtocol, with RecordingFilter enabled in the default flow.
 */
public class FilterTest {
    private static TServer server;
    /**
     * Shared by all tests and created only after the server thread starts, with a URL for the
     * bound port.
     */
    private static RegisterServiceClient client;

    /** queryServerConf answers the context header "caller" as listenIP. */
    static class Center extends RegisterServiceTestSupport {
        @Override
        public void queryServerConf(String serverName, String ip, AsyncMethodCallback<ServerConfInfo> resultHandler) {
            // Replaces the ip argument with the caller header, so the reply's listenIP shows which
            // header the handler saw, or null when none arrived.
            super.queryServerConf(serverName, ContextHelper.getHeader("caller"), resultHandler);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        RegisterServiceTestSupport.initConfig("<rtp centerEnable=\"false\"><clientRetry enable=\"false\"/>"
                + "<filterInfo name=\"default\" enable=\"true\" filters=\"recording,typed\"/></rtp>");
        TNonblockingServerSocket socket = new TNonblockingServerSocket(new InetSocketAddress("127.0.0.1", 0));
        // one thread serves every request, so a header left behind would reach the next request
        TThreadedSelectorServer.Args args = new TThreadedSelectorServer.Args(socket).selectorThreads(1).workerThreads(1);
        args.processor(new Center().processor()).protocolFactory(new MessageHeadProtocol.Factory());
        server = new TThreadedSelectorServer(args);
        // A daemon thread, so serve cannot keep the JVM alive; stop ends it after the class.
        Thread thread = new Thread(server::serve);
        thread.setDaemon(true);
        thread.start();
        client = RegisterServiceClientFactory.getInstance().updateRegisterServiceClient(new URL("127.0.0.1:" + socket.getPort()), null);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @After
    public void clear() {
        // Static filter state persists across tests; clearing it here keeps each test independent
        // of the order JUnit runs them in.
        RecordingFilter.token = null;
        RecordingFilter.PROCESSED.clear();
        TypedFilter.sent = null;
        TypedFilter.READ.clear();
        ContextHelper.clear();
    }

    @Test(timeout = 20000)
    public void clientHeadReachesTheServerFilter() throws Exception {
        RecordingFilter.token = "t1";
        client.queryServerConf("srv", "127.0.0.1");
        // poll takes the first entry, which the server filter recorded when it received the head
        // carrying t1.
        assertEquals("SERVER IN t1", RecordingFilter.PROCESSED.poll());
    }

    @Test(timeout = 20000)
    public void replyHeadIsFilteredOnce() throws Exception {
        RecordingFilter.token = "t3";
        client.queryServerConf("srv", "127.0.0.1");
        // The server records on the way in and the client on reading the reply; the list shows the
        // reply head passed the client filter once, not twice.
        assertEquals("[SERVER IN t3, CLIENT IN t3]", RecordingFilter.PROCESSED.toString());
    }

    @Test(timeout = 20000)
    public void objectHeadIsReadOnlyAsTheFilterType() throws Exception {
        // A list of strings sent as an object head is read back on the other side as the same
        // list.
        TypedFilter.sent = new ArrayList<Object>(Arrays.asList("a", "b"));
        client.queryServerConf("srv", "127.0.0.1");
        assertEquals("[a, b]", String.valueOf(TypedFilter.READ.poll()));

        // a struct in the list is another class: the head is not read, the call goes on
        TypedFilter.sent = new ArrayList<Object>(Arrays.asList("a", new Address("127.0.0.1", 1)));
        // With an Address in the list, the head is not read and READ stays empty, but the call
        // still returns the srv answer.
        assertEquals("srv", client.queryServerConf("srv", "127.0.0.1").getName());
        assertNull(TypedFilter.READ.poll());
    }

    @Test(timeout = 20000)
    public void faultResponseFailsTheCall() throws Exception {
        // The token deny makes the server filter refuse the head, and the client sees a
        // TApplicationException.
        RecordingFilter.token = "deny";
        try {
            client.queryServerConf("srv", "127.0.0.1");
            fail("the server filter refuses the head");
        } catch (TApplicationException expected) {
        }
        // A later call with an accepted token succeeds, so the refusal left the client usable.
        RecordingFilter.token = "t2";
        assertEquals("srv", client.queryServerConf("srv", "127.0.0.1").getName());
    }

    @Test(timeout = 20000)
    public void contextHeadersReachTheHandlerAndNotTheNextRequest() throws Exception {
        ContextHelper.addHeader("caller", "c1");
        // The caller header reaches the handler and comes back as listenIP; once cleared, the next
        // call carries no header.
        assertEquals("c1", client.queryServerConf("srv", "127.0.0.1").getListenIP());
        ContextHelper.clear();
        assertNull(client.queryServerConf("srv", "127.0.0.1").getListenIP());

        // nor into a call made from a callback, on the client's select thread
        final CompletableFuture<ServerConfInfo> fromCallback = new CompletableFuture<ServerConfInfo>();
        ContextHelper.addHeader("caller", "c2");
        // This call carries c2 to the server's only worker thread; clear runs before the
        // asynchronous calls, which must not see c2.
        client.queryServerConf("srv", "127.0.0.1");
        ContextHelper.clear();
        client.asyncPing(new AsyncMethodCallback<Address>() {
            public void onComplete(Address response) throws Exception {
                // Runs on the client's select thread, where no caller header was set; the expected
                // null listenIP shows that c2 did not carry over.
                client.asyncQueryServerConf("srv", "127.0.0.1", RegisterServiceTestSupport.to(fromCallback));
            }

            // Completing the future exceptionally makes get throw at once instead of waiting for
            // the five-second timeout.
            public void onError(Exception exception) {
                fromCallback.completeExceptionally(exception);
            }
        });
        assertNull(fromCallback.get(5, TimeUnit.SECONDS).getListenIP());
    }
}
