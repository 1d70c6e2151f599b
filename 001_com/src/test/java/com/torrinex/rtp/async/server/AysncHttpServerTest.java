package com.torrinex.rtp.async.server;

import static com.torrinex.rtp.RegisterServiceTestSupport.SERVICE;
import static com.torrinex.rtp.RegisterServiceTestSupport.multiplexed;
import static com.torrinex.rtp.RegisterServiceTestSupport.to;
import static org.junit.Assert.assertEquals;

import com.torrinex.rtp.RegisterService;
import com.torrinex.rtp.RegisterServiceTestSupport;
import com.torrinex.rtp.ServerConfInfo;
import com.torrinex.rtp.async.client.AsyncHttpClientManager;
import com.torrinex.rtp.async.client.AsyncHttpClientTransport;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.junit.Test;

public class AysncHttpServerTest {

    @Test
    public void callOverHttp() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        AysncHttpServer.Args args = new AysncHttpServer.Args(null);
        args.processor(new RegisterServiceTestSupport().processor()).protocolFactory(new TBinaryProtocol.Factory())
                .address(new InetSocketAddress("127.0.0.1", port));
        AysncHttpServer server = new AysncHttpServer(args);
        server.serve();
        AsyncHttpClientManager manager = new AsyncHttpClientManager();
        AsyncHttpClientTransport transport = manager.getTransport("http://127.0.0.1:" + port + "/");
        try {
            CompletableFuture<ServerConfInfo> result = new CompletableFuture<ServerConfInfo>();
            new RegisterService.AsyncClient(multiplexed(SERVICE), manager, transport).queryServerConf("srv", "127.0.0.9", to(result));

            ServerConfInfo conf = result.get(5, TimeUnit.SECONDS);
            assertEquals("srv", conf.getName());
            assertEquals("127.0.0.9", conf.getListenIP());
        } finally {
            transport.close();
            server.stop();
        }
    }
}
