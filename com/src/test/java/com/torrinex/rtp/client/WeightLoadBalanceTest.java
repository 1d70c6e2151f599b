/*
 * Checks WeightLoadBalance.select on small lists. It removes instances whose status is not Normal
 * from the very list it is given and then picks among the rest with a chance that follows their
 * weights. It returns null when no instance remains or the list is null.
 */
package com.torrinex.rtp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torrinex.rtp.jms.beans.Instance;
import com.torrinex.rtp.jms.beans.InstanceStatus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class WeightLoadBalanceTest {

    private final WeightLoadBalance balance = new WeightLoadBalance();

    private static Instance instance(String address, int status, int weight) {
        Instance instance = new Instance();
        instance.setServiceId("svc");
        instance.setAddress(address);
        instance.setStatus((byte) status);
        instance.setWeight(weight);
        return instance;
    }

    @Test
    public void dropsInstancesThatAreNotNormalFromTheCallersList() {
        Instance normal = instance("127.0.0.1:1", InstanceStatus.Normal.getValue(), 3);
        List<Instance> list = new ArrayList<Instance>();
        list.add(instance("127.0.0.1:2", 0, 5));
        list.add(normal);
        // select mutates the caller's list: the status 0 instance is removed and one entry
        // remains.
        assertSame(normal, balance.select(list));
        assertEquals(1, list.size());
    }

    @Test
    public void picksWeightLevelsInProportionToTheirWeight() {
        Instance light = instance("127.0.0.1:1", 1, 1);
        Instance heavy = instance("127.0.0.1:2", 1, 3);
        List<Instance> list = new ArrayList<Instance>();
        list.add(light);
        list.add(heavy);
        int heavyCount = 0;
        // 4000 draws between weight 1 and weight 3, counting how often the heavy instance comes
        // up.
        for (int i = 0; i < 4000; i++) {
            Instance picked = balance.select(list);
            assertTrue(picked == light || picked == heavy);
            if (picked == heavy) {
                heavyCount++;
            }
        }
        // levels 1 and 3 present: heavy expected 3 times in 4 (3000, sd about 27)
        assertTrue("heavy picked " + heavyCount, heavyCount > 2700 && heavyCount < 3300);
    }

    @Test
    public void noneLeftGivesNull() {
        List<Instance> list = new ArrayList<Instance>();
        list.add(instance("127.0.0.1:1", 0, 1));
        // The only instance is not Normal, so it is removed and nothing is picked. A null list
        // also gives null rather than an exception.
        assertNull(balance.select(list));
        assertTrue(list.isEmpty());
        assertNull(balance.select(null));
    }
}
