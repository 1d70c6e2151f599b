/*
 * Provides a RegisterService async handler that tests subclass, plus static helpers that serve a
 * processor over TCP, pick free ports, probe a port, load an XML configuration, ping over TCP,
 * wrap protocol factories for multiplexing and bridge callbacks to CompletableFuture. Tests steer
 * the handler through its public fields: pingAddress and registerResult set the answers, and
 * pushers collects push callbacks. Tests write these on their own thread while server threads read
 * them, hence volatile fields and a concurrent queue.
 */
package com.torrinex.rtp;

import com.torrinex.rtp.cfg.Environment;
import com.torrinex.rtp.core.control.MessageHeadProtocol;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TMultiplexedProcessor;
import org.apache.thrift.async.AsyncMethodCallback;
import org.apache.thrift.async.AsyncPushMethodCallback;
import org.apache.thrift.async.TAsyncClientManager;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMultiplexedProtocol;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadedSelectorServer;
import org.apache.thrift.transport.TNonblockingServerSocket;
import org.apache.thrift.transport.TNonblockingSocket;

/**
 * A small RegisterService handler for the fork's tests: queryServerConf echoes its arguments,
 * ping answers pingAddress, registerProviders answers every provider with registerResult (fails
 * while it is null), pushUpdateInfo hands its callback to the test.
 */
public class RegisterServiceTestSupport implements RegisterService.AsyncIface, RegisterService.AsyncPushHandler {
    /**
     * The name the processor registers under; a client's multiplexed protocol must use the same
     * string to reach this handler.
     */
    public static final String SERVICE = "com.torrinex.rtp.RegisterService";

    /**
     * Unbounded; each pushUpdateInfo adds one callback, which tests take with a timed poll.
     */
    public final BlockingQueue<AsyncPushMethodCallback<List<UpdateInfo>>> pushers = new LinkedBlockingQueue<AsyncPushMethodCallback<List<UpdateInfo>>>();

    public volatile Address pingAddress = new Address("127.0.0.1", 1);

    /**
     * Null until a test sets it, so registerProviders refuses by default.
     */
    public volatile EnumRegisterResult registerResult;

    public TMultiplexedProcessor processor() {
        TMultiplexedProcessor processor = new TMultiplexedProcessor();
        // The processor calls this instance, so overrides in subclasses such as Center or Echo
        // answer instead of the base methods.
        processor.registerProcessor(SERVICE, new RegisterService.AsyncProcessor<RegisterServiceTestSupport>(this));
        return processor;
    }

    public static TServer serveTcp(TNonblockingServerSocket socket, TMultiplexedProcessor processor) {
        return serveTcp(socket, processor, new TBinaryProtocol.Factory());
    }

    /** Built as Server.init0 builds it (there with MessageHeadProtocol.Factory); serves on a daemon thread. */
    public static TServer serveTcp(TNonblockingServerSocket socket, TMultiplexedProcessor processor, TProtocolFactory factory) {
        TThreadedSelectorServer.Args args = new TThreadedSelectorServer.Args(socket);
        args.processor(processor).protocolFactory(factory);
        final TServer server = new TThreadedSelectorServer(args);
        // serve blocks until the server stops, so it runs on its own thread; as a daemon it does
        // not keep the JVM alive.
        Thread thread = new Thread(server::serve);
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public static int freePort() throws IOException {
        // Binds port 0 and returns the port the system assigned; the socket closes on return,
        // leaving the port unbound.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static boolean accepts(int port) throws IOException {
        // A connection that opens means something listens; ConnectException gives false, while
        // other IOExceptions propagate.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (ConnectException refused) {
            return false;
        }
    }

    /** Writes the configuration to a temp file and loads it with Environment.init(path). */
    public static void initConfig(String xml) throws Exception {
        File file = File.createTempFile("config", ".xml");
        file.deleteOnExit();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        Environment.getInstance().init(file.getPath());
    }

    /** Pings service at 127.0.0.1:port over TCP in the protocol of Server and the project's clients. */
    public static Address pingTcp(TAsyncClientManager manager, int port, String service) throws Exception {
        // A fresh socket per ping, closed in finally even when get times out or fails.
        TNonblockingSocket socket = new TNonblockingSocket("127.0.0.1", port);
        try {
            CompletableFuture<Address> result = new CompletableFuture<Address>();
            // MessageHeadProtocol wrapped in a multiplexed protocol for service, matching a server
            // built with that factory and a multiplexed processor.
            new RegisterService.AsyncClient(multiplexed(new MessageHeadProtocol.Factory(), service), manager, socket).ping(to(result));
            return result.get(5, TimeUnit.SECONDS);
        } finally {
            socket.close();
        }
    }

    public static TProtocolFactory multiplexed(String service) {
        return multiplexed(new TBinaryProtocol.Factory(), service);
    }

    public static TProtocolFactory multiplexed(TProtocolFactory factory, String service) {
        // For each transport, builds the inner protocol from factory and wraps it so every call
        // carries the service name that the multiplexed processor dispatches on.
        return transport -> new TMultiplexedProtocol(factory.getProtocol(transport), service);
    }

    /**
     * Success completes the future with the response; an error completes it exceptionally, so get
     * throws ExecutionException with that error as its cause.
     */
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

    /**
     * If onComplete throws, the handler gets the exception through onError.
     */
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
        answer(resultHandler, pingAddress);
    }

    public void registerProviders(RegisterInfo registerInfo, AsyncMethodCallback<RegisterResult> resultHandler) {
        // Read once into a local so the null check and the answer use the same value while a test
        // may change the field.
        EnumRegisterResult result = registerResult;
        if (result == null) {
            resultHandler.onError(new Exception("refused"));
            return;
        }
        for (ProviderInfo provider : registerInfo.getProviderInfos()) {
            // Marks the received providers in place and returns them, so each answered provider
            // keeps the address it was sent with.
            provider.setRegisterResult(result);
        }
        answer(resultHandler, new RegisterResult().setProviderInfos(registerInfo.getProviderInfos()));
    }

    public void subProviders(SubscribeInfo subscribeInfo, AsyncMethodCallback<SubscribeResult> resultHandler) {
        // This and the next two fail with UnsupportedOperationException unless a subclass
        // overrides them, as Center does.
        resultHandler.onError(new UnsupportedOperationException());
    }

    public void queryCommonConf(String ip, AsyncMethodCallback<CommonConfInfo> resultHandler) {
        resultHandler.onError(new UnsupportedOperationException());
    }

    public void sendContainerInfo(ContainerInfo containerInfo, AsyncMethodCallback<Void> resultHandler) {
        resultHandler.onError(new UnsupportedOperationException());
    }

    public void pushUpdateInfo(AsyncPushMethodCallback<List<UpdateInfo>> resultHandler) {
        // Does not answer; the queued callback stays open until a test completes it, which pushes
        // to the client.
        pushers.add(resultHandler);
    }
}
