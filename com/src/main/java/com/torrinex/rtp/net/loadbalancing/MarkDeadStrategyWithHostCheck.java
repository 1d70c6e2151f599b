/*
 * Health filter in a strategy chain: it feeds each backend's results to its decider and hides
 * backing-off backends from the wrapped strategy. Every call is still forwarded afterwards.
 */
package com.torrinex.rtp.net.loadbalancing;

import com.torrinex.rtp.common.base.Closure;
import com.torrinex.rtp.common.util.BackoffDecider;
import com.torrinex.rtp.net.pool.ResourceExhaustedException;
import com.google.common.base.Function;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Marks a backend dead while its BackoffDecider (one per backend, from the factory) backs off,
 * and offers the wrapped strategy only the live backends. A backend whose backoff has ended is
 * taken back on the next offerBackends. isAlive checks one host, for callers that choose the
 * backend themselves.
 */
public class MarkDeadStrategyWithHostCheck<K> implements LoadBalancingStrategy<K> {
	private final LoadBalancingStrategy<K> wrappedStrategy;
	private final Function<K, BackoffDecider> backoffFactory;
	private final Map<K, BackoffDecider> deciders = new HashMap<K, BackoffDecider>();
	private Set<K> liveBackends = Collections.emptySet();
	private Closure<Collection<K>> onBackendsChosen;

	public MarkDeadStrategyWithHostCheck(LoadBalancingStrategy<K> wrappedStrategy, Function<K, BackoffDecider> backoffFactory) {
		this.wrappedStrategy = wrappedStrategy;
		this.backoffFactory = backoffFactory;
	}

	@Override
	public void offerBackends(Set<K> offeredBackends, Closure<Collection<K>> onBackendsChosen) {
		this.onBackendsChosen = onBackendsChosen;
		// Deciders of backends no longer offered are dropped, so a backend that is offered again
		// later starts with a fresh decider from the factory.
		deciders.keySet().retainAll(offeredBackends);
		for (K backend : offeredBackends) {
			if (!deciders.containsKey(backend)) {
				deciders.put(backend, backoffFactory.apply(backend));
			}
		}
		Set<K> live = new LinkedHashSet<K>();
		for (K backend : offeredBackends) {
			if (!deciders.get(backend).shouldBackOff()) {
				live.add(backend);
			}
		}
		liveBackends = live;
		// The wrapped strategy only sees the live subset: with a, b and c offered and b backing
		// off, it gets a and c.
		wrappedStrategy.offerBackends(live, onBackendsChosen);
	}

	@Override
	public K nextBackend() throws ResourceExhaustedException {
		return wrappedStrategy.nextBackend();
	}

	@Override
	public boolean isAlive(K backend) {
		BackoffDecider decider = deciders.get(backend);
		// A backend never offered, or dropped, has no decider and counts as not alive.
		return decider != null && !decider.shouldBackOff() && wrappedStrategy.isAlive(backend);
	}

	@Override
	public void addConnectResult(K backend, ConnectionResult result) {
		// Only FAILED counts against the backend; TIMEOUT and SUCCESS leave the decider untouched.
		if (result == ConnectionResult.FAILED) {
			addResult(backend, false);
		}
		wrappedStrategy.addConnectResult(backend, result);
	}

	@Override
	public void connectionReturned(K backend) {
		wrappedStrategy.connectionReturned(backend);
	}

	@Override
	public void addRequestResult(K backend, RequestResult result) {
		addResult(backend, result == RequestResult.SUCCESS);
		wrappedStrategy.addRequestResult(backend, result);
	}

	private void addResult(K backend, boolean success) {
		BackoffDecider decider = deciders.get(backend);
		// Before the first offerBackends the map is empty, so results are ignored and the
		// still-null callback is never passed on.
		if (decider == null) {
			return;
		}
		if (success) {
			decider.addSuccess();
		} else {
			decider.addFailure();
		}
		// the backend just went dead: stop offering it
		if (decider.shouldBackOff() && liveBackends.contains(backend)) {
			// A new set is built instead of editing liveBackends, because that same set object was
			// handed to the wrapped strategy.
			Set<K> live = new LinkedHashSet<K>(liveBackends);
			live.remove(backend);
			liveBackends = live;
			wrappedStrategy.offerBackends(live, onBackendsChosen);
		}
	}
}
