package com.torrinex.rtp.client;

import com.torrinex.rtp.cfg.Environment;
import com.torrinex.rtp.jms.beans.Instance;
import com.torrinex.rtp.jms.beans.InstanceStatus;
import com.torrinex.rtp.utils.InetUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.util.CollectionUtils;

/**
 * 
 * Only support for IPv4
 */
public class IpBasedLoadBalance implements LoadBalance {

	private static Logger LOGGER = Logger.getLogger(IpBasedLoadBalance.class);
	// set MAX value for first cmp
	private long min_score = Long.MAX_VALUE;

	private static final String LOCAL_IP_ADDR = "127.0.0.1";

	// Set for ip collision.
	private Set<Integer> targetIndexes = new HashSet<Integer>();

	/**
	 * select instance by strategy: update min value for online instances every
	 * time.
	 */
	@Override
	public Instance select(List<Instance> instanceList) {
		List<Instance> aliveInstances = new ArrayList<Instance>();
		targetIndexes = new HashSet<Integer>();
		min_score = Long.MAX_VALUE;

		// filter out dead instance.
		if (!CollectionUtils.isEmpty(instanceList)) {
			// Only instances whose status equals InstanceStatus.Normal take part; a null or empty
			// list yields null.
			for (Instance instance : instanceList) {
				if (instance.getStatus() == InstanceStatus.Normal.getValue()) {
					aliveInstances.add(instance);
				}
			}
		}

		if (!CollectionUtils.isEmpty(aliveInstances)) {
			String localIp = Environment.getInstance().getLocalIp();
			long client_score = InetUtils.convertIpToLong(localIp);
			long[] scores = new long[aliveInstances.size()];

			for (int i = 0; i < aliveInstances.size(); i++) {

				String ip = getIpAddr(aliveInstances.get(i).getAddress());

				// [IMPORTANT] if connect self first :).
				if (LOCAL_IP_ADDR.equals(ip)) {
					targetIndexes.add(i);
					min_score = 0;
					scores[i] = 0L;
					continue;
				} else {
					// E.g. if the local address converts to 100 and three instances to 98, 101 and
					// 99, the scores are 2, 1 and 1, so min_score becomes 1.
					long score = Math.abs(client_score - InetUtils.convertIpToLong(ip));
					if (score < min_score) {
						min_score = score;
					}
					scores[i] = score;
				}
			}

			// A second pass is needed because min_score is final only once all scores exist, so
			// here both score-1 instances become targets. An instance on the client's own IP also
			// scores 0 and joins any loopback targets.
			for (int i = 0; i < aliveInstances.size(); i++) {
				// set all index for min value.
				if (scores[i] == min_score) {
					targetIndexes.add(i);
				}
			}

			for (Integer j : targetIndexes) {
				LOGGER.debug("target index is : " + j);
			}

			// Random select for ip collision.
			if (targetIndexes.size() > 0) {
				// Picks uniformly among the tied indexes through the HashSet's array form.
				return aliveInstances.get((Integer) targetIndexes.toArray()[new Random()
						.nextInt(targetIndexes.size())]);
			}
		}

		return null;
	}

	/**
	 * simple check and get ip addr.
	 * 
	 * @param instanceAddress
	 * @return
	 */
	private String getIpAddr(String instanceAddress) {
		if (InetUtils.isIPAndPortAvl(instanceAddress)) {
			String ip = instanceAddress.split(":")[0];
			if ("localhost".equals(ip)) {
				return LOCAL_IP_ADDR;
			} else {
				return ip;
			}
		}
		return null;
	}

	/**
	 * Builds instances from sample addresses and logs what select returns.
	 */
	public static void main(String[] args) {
		String[] ipArray = { "203.0.113.10:5678", "203.0.113.11:5678", "127.0.0.1:1234", "203.0.113.12:1234",
				"203.0.113.13:1234",
				"203.0.113.11:9999", "localhost:1234" };

		List<String> ipList = CollectionUtils.arrayToList(ipArray);
		List<Instance> list = new ArrayList<Instance>();
		for (int i = 0; i < ipArray.length; i++) {
			Instance instance = new Instance();
			instance.setAddress(ipList.get(i));
			list.add(instance);
		}

		LoadBalance loadBalance = new IpBasedLoadBalance();
		LOGGER.debug(loadBalance.select(list));
	}

}
