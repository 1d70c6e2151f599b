/*
 * Backend selection front that mirrors every method of LoadBalancingStrategy, so a chain of
 * strategies can sit behind it. Callers report connection outcomes, returns and request outcomes
 * back through it so the strategy can adapt its choices.
 */
package com.torrinex.rtp.net.loadbalancing;

import com.torrinex.rtp.common.base.Closure;
import com.torrinex.rtp.net.loadbalancing.LoadBalancingStrategy.ConnectionResult;
import com.torrinex.rtp.net.loadbalancing.LoadBalancingStrategy.RequestResult;
import com.torrinex.rtp.net.pool.ResourceExhaustedException;

import java.util.Collection;
import java.util.Set;

/**
 * A thread-safe front of a LoadBalancingStrategy.
 */
public interface LoadBalancer<K> {
	void offerBackends(Set<K> offeredBackends, Closure<Collection<K>> onBackendsChosen);

	K nextBackend() throws ResourceExhaustedException;

	boolean isAlive(K backend);

	void addConnectResult(K backend, ConnectionResult result);

	void connectionReturned(K backend);

	void addRequestResult(K backend, RequestResult result);
}
