/*
 * Least-connections choice: each offered backend has a count of leased connections. The count
 * rises on each successful connect and falls when a connection comes back, and nextBackend picks
 * the smallest count. Request results are ignored.
 */
package com.torrinex.rtp.net.loadbalancing;

import com.torrinex.rtp.common.base.Closure;
import com.torrinex.rtp.net.pool.ResourceExhaustedException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Chooses the offered backend with the fewest leased connections.
 */
public class LeastConnectedStrategy<K> implements LoadBalancingStrategy<K> {
	private final Map<K, Integer> connections = new LinkedHashMap<K, Integer>();

	@Override
	public void offerBackends(Set<K> offeredBackends, Closure<Collection<K>> onBackendsChosen) {
		// Backends no longer offered lose their counts; those still offered keep theirs, and new
		// ones start at 0.
		connections.keySet().retainAll(offeredBackends);
		for (K backend : offeredBackends) {
			if (!connections.containsKey(backend)) {
				connections.put(backend, 0);
			}
		}
		onBackendsChosen.execute(offeredBackends);
	}

	@Override
	public K nextBackend() throws ResourceExhaustedException {
		K chosen = null;
		int fewest = Integer.MAX_VALUE;
		for (Map.Entry<K, Integer> entry : connections.entrySet()) {
			// Strict less-than keeps the first minimum in insertion order, so with a=2, b=1, c=1,
			// b is chosen.
			if (entry.getValue() < fewest) {
				chosen = entry.getKey();
				fewest = entry.getValue();
			}
		}
		if (chosen == null) {
			throw new ResourceExhaustedException("no backend to choose from");
		}
		return chosen;
	}

	@Override
	public boolean isAlive(K backend) {
		return connections.containsKey(backend);
	}

	@Override
	public void addConnectResult(K backend, ConnectionResult result) {
		Integer count = connections.get(backend);
		if (count != null && result == ConnectionResult.SUCCESS) {
			connections.put(backend, count + 1);
		}
	}

	@Override
	public void connectionReturned(K backend) {
		Integer count = connections.get(backend);
		// Counts never go below 0, and a return for an unknown or dropped backend does nothing.
		if (count != null && count > 0) {
			connections.put(backend, count - 1);
		}
	}

	@Override
	public void addRequestResult(K backend, RequestResult result) {
	}
}
