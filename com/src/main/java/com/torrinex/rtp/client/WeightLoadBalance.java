/*
 * Picks one instance from a list by weight. Instances whose status is not Normal are removed from
 * the given list, the rest are grouped by weights 1 to 5, a present weight is drawn with chance
 * proportional to its value, and an instance with that weight is chosen uniformly. If no remaining
 * instance has a weight in range, any remaining instance is chosen uniformly.
 */
package com.torrinex.rtp.client;

import com.torrinex.rtp.jms.beans.Instance;
import com.torrinex.rtp.jms.beans.InstanceStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class WeightLoadBalance implements LoadBalance
{

    private static Logger LOGGER = LoggerFactory.getLogger(WeightLoadBalance.class);

 	private final Random random = new Random();
	private static final int RANK = 5;

	public WeightLoadBalance()
	{
	}
	
	public Instance select(List<Instance> instances)
	{
		List<Instance> instanceList = instances;
		if(null == instances)
			return null;
        // Removes from the caller's list itself, so the list must be mutable and the caller sees
        // the removals.
        for (Iterator<Instance> iterator = instances.iterator(); iterator.hasNext(); )
        {
            Instance instance = iterator.next();
            if (InstanceStatus.Normal.getValue() != instance.getStatus())
            {
                iterator.remove();
            }
        }
        LOGGER.warn("Client cached instance list :  ");
        for (Instance instance : instanceList)
        {
            LOGGER.warn(" " + instance.toString());
        }

        if (instanceList.isEmpty())
            return null;

		Map<Integer, List<Instance>> tempCache = new HashMap();
		// index[w - 1] is 1 when some instance has weight w, and 0 otherwise.
		byte[] index = new byte[RANK];
		for (Instance instance : instanceList)
		{
			int weight = instance.getWeight();
			// Weights outside 1..RANK are left out of the weighted draw.
			if (weight < 1 || weight > RANK)
				continue;
			index[weight - 1] = 1;
			List<Instance> cache = tempCache.get(weight);
			if (cache == null)
			{
				cache = new ArrayList<Instance>();
				tempCache.put(weight, cache);
			}
			cache.add(instance);
		}	
		if (tempCache.isEmpty())
			return instanceList.get(random.nextInt(instanceList.size()));
		int targetWeight = selectWeight(index);

		List<Instance> targetInstances = tempCache.get(targetWeight);
		if (null == targetInstances || CollectionUtils.isEmpty(targetInstances))
			return null;
		return targetInstances.get(random.nextInt(targetInstances.size()));
	}

	
    /**
     * Sums the present weights and walks them in ascending order. With weights 1 and 3 present,
     * the total is 4; offset 0 gives 1 and offsets 1 to 3 give 3, so weight 3 wins three times in
     * four. It is only called when some weight is present, so totalWeight is at least 1, as
     * nextInt requires.
     */
    private int selectWeight(byte[] index)
    {
        int totalWeight = 0;
        for (int i = 0; i < RANK; i++)
        {
            if (index[i] == 0) continue;
            totalWeight += i + 1;
        }

        int offset = random.nextInt(totalWeight);
        for (int i = 0; i < RANK; i++)
        {
            if (index[i] == 0) continue;
            offset -= i + 1;
            if (offset < 0)
            {
                return i + 1;
            }
        }

        return 0;
    }
}
