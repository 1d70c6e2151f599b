package com.torrinex.rtp.net.loadbalancing;

import com.torrinex.rtp.common.base.Closure;
import com.torrinex.rtp.net.pool.ResourceExhaustedException;

import java.util.Collection;
import java.util.Set;

/**
 * Chooses among backends and learns from the results of connections and requests to them.
 * Implementations need not be thread-safe; LoadBalancerImpl serializes the calls.
 */
public interface LoadBalancingStrategy<K> {
	enum ConnectionResult {
		SUCCESS, FAILED, TIMEOUT
	}

	enum RequestResult {
		SUCCESS, FAILED
	}

	/**
	 * Sets the backends to choose from; onBackendsChosen gets the ones actually used.
	 */
	void offerBackends(Set<K> offeredBackends, Closure<Collection<K>> onBackendsChosen);

	/**
	 * @throws ResourceExhaustedException if there is no backend to choose
	 */
	K nextBackend() throws ResourceExhaustedException;

	/**
	 * Host check: whether the backend may be used now.
	 */
	boolean isAlive(K backend);

	/**
	 * Result of leasing a connection to the backend.
	 */
	void addConnectResult(K backend, ConnectionResult result);

	/**
	 * A leased connection to the backend was handed back.
	 */
	void connectionReturned(K backend);

	void addRequestResult(K backend, RequestResult result);
}
