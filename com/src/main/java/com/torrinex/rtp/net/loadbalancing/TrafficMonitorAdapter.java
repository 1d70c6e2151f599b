/*
 * Monitoring decorator: connection and request outcomes are reported to the TrafficMonitor first
 * and then forwarded unchanged. offerBackends, nextBackend and isAlive pass straight through
 * without monitoring.
 */
package com.torrinex.rtp.net.loadbalancing;

import com.torrinex.rtp.common.base.Closure;
import com.torrinex.rtp.net.monitoring.TrafficMonitor;
import com.torrinex.rtp.net.pool.ResourceExhaustedException;

import java.util.Collection;
import java.util.Set;

/**
 * Passes every call on to a strategy and tells a TrafficMonitor about connections and requests.
 */
public class TrafficMonitorAdapter<K> implements LoadBalancingStrategy<K> {
	private final LoadBalancingStrategy<K> strategy;
	private final TrafficMonitor<K> monitor;

	private TrafficMonitorAdapter(LoadBalancingStrategy<K> strategy, TrafficMonitor<K> monitor) {
		this.strategy = strategy;
		this.monitor = monitor;
	}

	public static <K> TrafficMonitorAdapter<K> create(LoadBalancingStrategy<K> strategy, TrafficMonitor<K> monitor) {
		return new TrafficMonitorAdapter<K>(strategy, monitor);
	}

	@Override
	public void offerBackends(Set<K> offeredBackends, Closure<Collection<K>> onBackendsChosen) {
		strategy.offerBackends(offeredBackends, onBackendsChosen);
	}

	@Override
	public K nextBackend() throws ResourceExhaustedException {
		return strategy.nextBackend();
	}

	@Override
	public boolean isAlive(K backend) {
		return strategy.isAlive(backend);
	}

	@Override
	public void addConnectResult(K backend, ConnectionResult result) {
		if (result == ConnectionResult.SUCCESS) {
			// Only successful connects count as connected; failed and timed-out connects reach the
			// strategy but not the monitor.
			monitor.connected(backend);
		}
		strategy.addConnectResult(backend, result);
	}

	@Override
	public void connectionReturned(K backend) {
		// Every returned connection is reported as released, with no check that a matching connect
		// was reported before it.
		monitor.released(backend);
		strategy.connectionReturned(backend);
	}

	@Override
	public void addRequestResult(K backend, RequestResult result) {
		// The monitor gets a plain success flag, with FAILED mapping to false.
		monitor.requestResult(backend, result == RequestResult.SUCCESS);
		strategy.addRequestResult(backend, result);
	}
}
