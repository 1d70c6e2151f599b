/*
 * Starts a fake center on a port the OS picks, speaking MessageHeadProtocol, and points the
 * configuration at it. RegisterCenterProxy then connects and opens a push. The test holds the push
 * callback the center parks, completes it with UpdateInfo lists and polls CacheManager until svc's
 * instances match. The center, the proxy and CacheManager are shared across the class, so cache
 * state carries over between steps.
 */
package com.torrinex.rtp.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.torrinex.rtp.RegisterServiceTestSupport;
import com.torrinex.rtp.UpdateInfo;
import com.torrinex.rtp.client.CacheManager;
import com.torrinex.rtp.core.control.MessageHeadProtocol;
import com.torrinex.rtp.jms.beans.Instance;
import com.torrinex.rtp.jms.beans.Service;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.async.AsyncPushMethodCallback;
import org.apache.thrift.server.TServer;
import org.apache.thrift.transport.TNonblockingServerSocket;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * UpdateInfo lists pushed by the center over the connection RegisterCenterProxy opened change
 * CacheManager's entries.
 */
public class RegisterCenterPushTest {
    private static final RegisterServiceTestSupport CENTER = new RegisterServiceTestSupport();
    private static TServer server;

    @BeforeClass
    public static void startCenter() throws Exception {
        TNonblockingServerSocket socket = new TNonblockingServerSocket(new InetSocketAddress("127.0.0.1", 0));
        server = RegisterServiceTestSupport.serveTcp(socket, CENTER.processor(), new MessageHeadProtocol.Factory());
        // Both the ip/port pair and rpcUrl name the fake center's chosen port.
        RegisterServiceTestSupport.initConfig("<rtp centerEnable=\"false\"><center ip=\"127.0.0.1\" port=\"" + socket.getPort()
                + "\" rpcUrl=\"127.0.0.1:" + socket.getPort() + "\"/></rtp>");
    }

    @AfterClass
    public static void stopCenter() {
        server.stop();
    }

    /**
     * Builds an UpdateInfo for service svc with status 1; the operation argument selects what the
     * client does with the entry.
     */
    private static UpdateInfo update(String address, int operation, int weight) {
        return new UpdateInfo().setServiceId("svc").setAddress(address).setOperation(operation).setStatus((byte) 1).setWeight(weight);
    }

    /** "address/weight" of every cached instance of svc. */
    private static String instances() {
        StringBuilder text = new StringBuilder();
        for (Instance instance : CacheManager.getInstance().queryService("svc").getInstances()) {
            text.append(instance.getAddress()).append('/').append(instance.getWeight()).append(' ');
        }
        // trim drops the trailing space, so an empty instance list gives an empty string.
        return text.toString().trim();
    }

    /**
     * Pushes are applied asynchronously, so this polls every 10 ms for up to five seconds; on
     * timeout the final assertEquals shows the actual text.
     */
    private static void awaitInstances(String expected) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!expected.equals(instances()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(expected, instances());
    }

    @Test(timeout = 20000)
    public void pushedUpdatesChangeTheCache() throws Exception {
        Service service = new Service("svc");
        Instance first = new Instance();
        first.setServiceId("svc");
        first.setAddress("127.0.0.1:1");
        first.setWeight(1);
        service.addInstance(first);
        // Seeds the cache with one instance of weight 1, so one push can both add a new instance
        // and update this one.
        CacheManager.getInstance().addService("svc", service);

        // Only the side effect is needed: getting the instance makes the proxy connect and start a
        // push, which the center parks in pushers.
        RegisterCenterProxy.getInstance();
        AsyncPushMethodCallback<List<UpdateInfo>> pusher = CENTER.pushers.poll(10, TimeUnit.SECONDS);
        assertNotNull("the proxy starts pushes", pusher);

        pusher.onComplete(Arrays.asList(update("127.0.0.1:2", 1, 5), update("127.0.0.1:1", 2, 9)));
        awaitInstances("127.0.0.1:1/9 127.0.0.1:2/5");

        // an unknown operation is skipped; the push after it still arrives
        pusher.onComplete(Arrays.asList(update("127.0.0.1:3", 99, 1)));
        pusher.onComplete(Arrays.asList(update("127.0.0.1:2", 3, 0)));
        awaitInstances("127.0.0.1:1/9");
    }
}
