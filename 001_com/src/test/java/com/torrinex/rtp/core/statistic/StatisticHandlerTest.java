package com.torrinex.rtp.core.statistic;

import static com.torrinex.rtp.RegisterServiceTestSupport.SERVICE;
import static com.torrinex.rtp.RegisterServiceTestSupport.multiplexed;
import static com.torrinex.rtp.RegisterServiceTestSupport.to;
import static org.junit.Assert.assertEquals;

import com.torrinex.rtp.RegisterInfo;
import com.torrinex.rtp.RegisterResult;
import com.torrinex.rtp.RegisterService;
import com.torrinex.rtp.RegisterServiceTestSupport;
import com.torrinex.rtp.ServerConfInfo;
import com.torrinex.rtp.core.Constants;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.async.TAsyncClientManager;
import org.apache.thrift.server.TServer;
import org.apache.thrift.transport.TNonblockingServerSocket;
import org.apache.thrift.transport.TNonblockingSocket;
import org.junit.Test;

public class StatisticHandlerTest {

    @Test
    public void serverCallsFireBeforeThenAfterOrFail() throws Exception {
        TNonblockingServerSocket socket = new TNonblockingServerSocket(new InetSocketAddress("127.0.0.1", 0));
        TServer server = RegisterServiceTestSupport.serveTcp(socket, new RegisterServiceTestSupport().processor());
        TAsyncClientManager manager = new TAsyncClientManager();
        try {
            TNonblockingSocket transport = new TNonblockingSocket("127.0.0.1", socket.getPort());
            CompletableFuture<ServerConfInfo> conf = new CompletableFuture<ServerConfInfo>();
            new RegisterService.AsyncClient(multiplexed(SERVICE), manager, transport).queryServerConf("srv", "127.0.0.1", to(conf));
            conf.get(5, TimeUnit.SECONDS);
            int clientPort = transport.getSocketChannel().socket().getLocalPort();
            CompletableFuture<RegisterResult> refused = new CompletableFuture<RegisterResult>();
            new RegisterService.AsyncClient(multiplexed(SERVICE), manager, transport).registerProviders(new RegisterInfo(), to(refused));
            try {
                refused.get(5, TimeUnit.SECONDS);
            } catch (ExecutionException expected) {
            }
            StatisticHandler.getInstance().fire(null, Constants.Phase.AFTER);

            List<String> seen = new ArrayList<String>();
            for (StatisticEvent event : RecordingStatisticService.EVENTS) {
                if (event.getTargetPort() == clientPort) {
                    assertEquals(Constants.Side.SERVER, event.getSide());
                    assertEquals("127.0.0.1", event.getTargetHost());
                    assertEquals(SERVICE, event.getService());
                    seen.add(event.getPhase() + " " + event.getOperation());
                }
            }
            assertEquals("[BEFORE queryServerConf, AFTER queryServerConf, BEFORE registerProviders, FAIL registerProviders]",
                    seen.toString());
        } finally {
            server.stop();
            manager.stop();
        }
    }

    @Test
    public void clientCallsFireAfterOrFail() throws Exception {
        TNonblockingServerSocket socket = new TNonblockingServerSocket(new InetSocketAddress("127.0.0.1", 0));
        TServer server = RegisterServiceTestSupport.serveTcp(socket, new RegisterServiceTestSupport().processor());
        TAsyncClientManager manager = new TAsyncClientManager();
        try {
            TNonblockingSocket transport = new TNonblockingSocket("127.0.0.1", socket.getPort());
            CompletableFuture<ServerConfInfo> conf = new CompletableFuture<ServerConfInfo>();
            new RegisterService.AsyncClient(multiplexed(SERVICE), manager, transport).queryServerConf("srv", "127.0.0.1", to(conf));
            conf.get(5, TimeUnit.SECONDS);
            int clientPort = transport.getSocketChannel().socket().getLocalPort();
            CompletableFuture<RegisterResult> refused = new CompletableFuture<RegisterResult>();
            new RegisterService.AsyncClient(multiplexed(SERVICE), manager, transport).registerProviders(new RegisterInfo(), to(refused));
            try {
                refused.get(5, TimeUnit.SECONDS);
            } catch (ExecutionException expected) {
            }

            // the events follow the callbacks
            List<String> seen = new ArrayList<String>();
            long deadline = System.currentTimeMillis() + 5000;
            while (seen.size() < 2 && System.currentTimeMillis() < deadline) {
                StatisticEvent event = RecordingStatisticService.EVENTS.poll(100, TimeUnit.MILLISECONDS);
                if (event != null && event.getSide() == Constants.Side.CLIENT && event.getLocalPort() == clientPort) {
                    assertEquals("127.0.0.1", event.getTargetHost());
                    assertEquals(socket.getPort(), event.getTargetPort());
                    assertEquals(SERVICE, event.getService());
                    seen.add(event.getPhase() + " " + event.getOperation());
                }
            }
            assertEquals("[AFTER queryServerConf, FAIL registerProviders]", seen.toString());
        } finally {
            server.stop();
            manager.stop();
        }
    }
}
