package com.torrinex.rtp;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.thrift.TMultiplexedProcessor;
import org.apache.thrift.async.AsyncMethodCallback;
import org.apache.thrift.async.AsyncPushMethodCallback;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMultiplexedProtocol;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadedSelectorServer;
import org.apache.thrift.transport.TNonblockingServerSocket;

/**
 * A small RegisterService handler for the fork's tests: queryServerConf echoes its arguments,
 * ping answers, registerProviders fails, pushUpdateInfo hands its callback to the test.
 */
public class RegisterServiceTestSupport implements RegisterService.AsyncIface, RegisterService.AsyncPushHandler {
    public static final String SERVICE = "com.torrinex.rtp.RegisterService";

    public final BlockingQueue<AsyncPushMethodCallback<List<UpdateInfo>>> pushers = new LinkedBlockingQueue<AsyncPushMethodCallback<List<UpdateInfo>>>();

    public TMultiplexedProcessor processor() {
        TMultiplexedProcessor processor = new TMultiplexedProcessor();
        processor.registerProcessor(SERVICE, new RegisterService.AsyncProcessor<RegisterServiceTestSupport>(this));
        return processor;
    }

    /** Built as Server.init0 builds it; serves on a daemon thread. */
    public static TServer serveTcp(TNonblockingServerSocket socket, TMultiplexedProcessor processor) {
        TThreadedSelectorServer.Args args = new TThreadedSelectorServer.Args(socket);
        args.processor(processor).protocolFactory(new TBinaryProtocol.Factory());
        final TServer server = new TThreadedSelectorServer(args);
        Thread thread = new Thread(server::serve);
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public static TProtocolFactory multiplexed(String service) {
        return transport -> new TMultiplexedProtocol(new TBinaryProtocol(transport), service);
    }

    public static <T> AsyncMethodCallback<T> to(final CompletableFuture<T> future) {
        return new AsyncMethodCallback<T>() {
            public void onComplete(T response) {
                future.complete(response);
            }

            public void onError(Exception exception) {
                future.completeExceptionally(exception);
            }
        };
    }

    private static <T> void answer(AsyncMethodCallback<T> handler, T response) {
        try {
            handler.onComplete(response);
        } catch (Exception e) {
            handler.onError(e);
        }
    }

    public void queryServerConf(String serverName, String ip, AsyncMethodCallback<ServerConfInfo> resultHandler) {
        answer(resultHandler, new ServerConfInfo().setName(serverName).setListenIP(ip));
    }

    public void ping(AsyncMethodCallback<Address> resultHandler) {
        answer(resultHandler, new Address("127.0.0.1", 1));
    }

    public void registerProviders(RegisterInfo registerInfo, AsyncMethodCallback<RegisterResult> resultHandler) {
        resultHandler.onError(new Exception("refused"));
    }

    public void subProviders(SubscribeInfo subscribeInfo, AsyncMethodCallback<SubscribeResult> resultHandler) {
        resultHandler.onError(new UnsupportedOperationException());
    }

    public void queryCommonConf(String ip, AsyncMethodCallback<CommonConfInfo> resultHandler) {
        resultHandler.onError(new UnsupportedOperationException());
    }

    public void sendContainerInfo(ContainerInfo containerInfo, AsyncMethodCallback<Void> resultHandler) {
        resultHandler.onError(new UnsupportedOperationException());
    }

    public void pushUpdateInfo(AsyncPushMethodCallback<List<UpdateInfo>> resultHandler) {
        pushers.add(resultHandler);
    }
}
