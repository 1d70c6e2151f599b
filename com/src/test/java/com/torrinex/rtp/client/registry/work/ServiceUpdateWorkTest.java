/*
 * Feeds ServiceUpdateWork ActiveMQ bytes messages that hold a serialized UpdateInfo, then checks
 * how each operation changes the cached service's instance list. Both services, svc and svc+blue,
 * are added to CacheManager before any work runs. The second constructor argument selects the
 * inquiry, which chooses the key the change goes to.
 */
package com.torrinex.rtp.client.registry.work;

import static org.junit.Assert.assertEquals;

import com.torrinex.rtp.UpdateInfo;
import com.torrinex.rtp.cfg.Environment;
import com.torrinex.rtp.client.CacheManager;
import com.torrinex.rtp.jms.beans.Instance;
import com.torrinex.rtp.jms.beans.Service;
import com.torrinex.rtp.utils.RtpSerializeUtils;

import org.apache.activemq.command.ActiveMQBytesMessage;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServiceUpdateWorkTest {

    @BeforeClass
    public static void loadConfig() throws Exception {
        Environment.getInstance().init("classpath:config.xml");
    }

    /**
     * reset switches the message from writing to reading so ServiceUpdateWork can read the bytes
     * back; every update carries status 1.
     */
    private static ActiveMQBytesMessage message(String address, int operation, int weight) throws Exception {
        ActiveMQBytesMessage message = new ActiveMQBytesMessage();
        message.writeBytes(RtpSerializeUtils.serialize(new UpdateInfo().setServiceId("svc").setAddress(address)
                .setOperation(operation).setStatus((byte) 1).setWeight(weight)));
        message.reset();
        return message;
    }

    /**
     * Renders the cached instances as address/weight pairs separated by spaces, in list order.
     */
    private static String instances(String key) {
        StringBuilder text = new StringBuilder();
        for (Instance instance : CacheManager.getInstance().queryService(key).getInstances()) {
            text.append(instance.getAddress()).append('/').append(instance.getWeight()).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void bytesMessageChangesTheCachedService() throws Exception {
        CacheManager.getInstance().addService("svc", new Service("svc"));
        CacheManager.getInstance().addService("svc+blue", new Service("svc+blue"));

        new ServiceUpdateWork(message("127.0.0.1:1", 1, 5), null).run();
        new ServiceUpdateWork(message("127.0.0.1:2", 1, 5), null).run();
        new ServiceUpdateWork(message("127.0.0.1:1", 2, 9), null).run();
        new ServiceUpdateWork(message("127.0.0.1:2", 3, 0), null).run();
        assertEquals("127.0.0.1:1/9", instances("svc"));

        // with an inquiry the change goes to "svc+inquiry"
        new ServiceUpdateWork(message("127.0.0.1:3", 1, 2), "blue").run();
        assertEquals("127.0.0.1:3/2", instances("svc+blue"));
        // The change under the inquiry leaves the plain svc service untouched.
        assertEquals("127.0.0.1:1/9", instances("svc"));
    }
}
