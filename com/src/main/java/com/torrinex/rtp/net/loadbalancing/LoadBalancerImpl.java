/*
 * Serializing wrapper: every method is synchronized on this object. As a result, the wrapped
 * strategy, which may keep unsynchronized state such as LeastConnectedStrategy's counts map, sees
 * one call at a time.
 */
package com.torrinex.rtp.net.loadbalancing;

import com.torrinex.rtp.common.base.Closure;
import com.torrinex.rtp.net.loadbalancing.LoadBalancingStrategy.ConnectionResult;
import com.torrinex.rtp.net.loadbalancing.LoadBalancingStrategy.RequestResult;
import com.torrinex.rtp.net.pool.ResourceExhaustedException;

import java.util.Collection;
import java.util.Set;

/**
 * Hands every call to the strategy, one call at a time.
 */
public class LoadBalancerImpl<K> implements LoadBalancer<K> {
	private final LoadBalancingStrategy<K> strategy;

	private LoadBalancerImpl(LoadBalancingStrategy<K> strategy) {
		this.strategy = strategy;
	}

	/**
	 * Factory in place of the private constructor; calls made on the strategy directly, not
	 * through this object, fall outside the lock.
	 */
	public static <K> LoadBalancerImpl<K> create(LoadBalancingStrategy<K> strategy) {
		return new LoadBalancerImpl<K>(strategy);
	}

	@Override
	public synchronized void offerBackends(Set<K> offeredBackends, Closure<Collection<K>> onBackendsChosen) {
		// When the strategy invokes onBackendsChosen synchronously, as LeastConnectedStrategy
		// does, the callback runs while this lock is held.
		strategy.offerBackends(offeredBackends, onBackendsChosen);
	}

	@Override
	public synchronized K nextBackend() throws ResourceExhaustedException {
		return strategy.nextBackend();
	}

	@Override
	public synchronized boolean isAlive(K backend) {
		return strategy.isAlive(backend);
	}

	@Override
	public synchronized void addConnectResult(K backend, ConnectionResult result) {
		strategy.addConnectResult(backend, result);
	}

	@Override
	public synchronized void connectionReturned(K backend) {
		strategy.connectionReturned(backend);
	}

	@Override
	public synchronized void addRequestResult(K backend, RequestResult result) {
		strategy.addRequestResult(backend, result);
	}
}
