package com.torrinex.rtp.client;

import com.torrinex.rtp.jms.beans.Instance;

import java.util.List;

/**
 * Callers treat a null result as no available instance.
 */
public interface LoadBalance {

	/**
	 * Select an instance from a list.
	 * @param instanceList
	 * @return
	 */
	public Instance select(List<Instance> instanceList);
}
