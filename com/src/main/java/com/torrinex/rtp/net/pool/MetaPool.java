package com.torrinex.rtp.net.pool;

import com.torrinex.rtp.common.base.Closure;
import com.torrinex.rtp.common.quantity.Amount;
import com.torrinex.rtp.common.quantity.Time;
import com.torrinex.rtp.net.loadbalancing.LoadBalancer;
import com.torrinex.rtp.net.loadbalancing.LoadBalancingStrategy.ConnectionResult;
import com.torrinex.rtp.net.loadbalancing.LoadBalancingStrategy.RequestResult;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A pool over per-backend pools. Every lease and hand-back is reported to the load balancer:
 * release counts as a succeeded request on the connection, remove as a failed one (this is how
 * ThriftCaller uses them). A backend the load balancer holds dead is refused; at most every
 * restoreInterval the backends are offered again, so that backends whose backoff has ended come
 * back.
 */
public class MetaPool<T, E> implements ObjectPool<Connection<T, E>> {
	private final Map<E, ObjectPool<Connection<T, E>>> backendPools;
	private final LoadBalancer<E> loadBalancer;
	private final Closure<Collection<E>> onBackendsChosen;
	private final long restoreIntervalNanos;
	private long lastOfferNanos;

	public MetaPool(Map<E, ObjectPool<Connection<T, E>>> backendPools, LoadBalancer<E> loadBalancer,
			Closure<Collection<E>> onBackendsChosen, Amount<Long, Time> restoreInterval) {
		this.backendPools = backendPools;
		this.loadBalancer = loadBalancer;
		this.onBackendsChosen = onBackendsChosen;
		this.restoreIntervalNanos = TimeUnit.MILLISECONDS.toNanos(restoreInterval.as(Time.MILLISECONDS));
		offerBackends();
	}

	/**
	 * Adds the pool of a backend, unless that backend has one already.
	 */
	public void add(E backend, ObjectPool<Connection<T, E>> pool) {
		synchronized (this) {
			if (backendPools.containsKey(backend)) {
				return;
			}
			backendPools.put(backend, pool);
		}
		offerBackends();
	}

	/**
	 * Leases a connection to the load balancer's choice of backend.
	 */
	@Override
	public Connection<T, E> get(Amount<Long, Time> timeout) throws ResourceExhaustedException, TimeoutException {
		restoreIfDue();
		return get(loadBalancer.nextBackend(), timeout);
	}

	/**
	 * Leases a connection to the given backend; null when that backend has no pool yet.
	 *
	 * @throws ResourceExhaustedException if the backend is dead or its pool gives no connection
	 * @throws TimeoutException if its pool had no free connection within the timeout
	 */
	public Connection<T, E> get(E backend, Amount<Long, Time> timeout) throws ResourceExhaustedException, TimeoutException {
		ObjectPool<Connection<T, E>> pool;
		synchronized (this) {
			pool = backendPools.get(backend);
		}
		if (pool == null) {
			return null;
		}
		restoreIfDue();
		if (!loadBalancer.isAlive(backend)) {
			throw new ResourceExhaustedException("backend " + backend + " is marked dead");
		}
		try {
			Connection<T, E> connection = pool.get(timeout);
			loadBalancer.addConnectResult(backend, ConnectionResult.SUCCESS);
			return connection;
		} catch (ResourceExhaustedException e) {
			loadBalancer.addConnectResult(backend, ConnectionResult.FAILED);
			throw e;
		} catch (TimeoutException e) {
			loadBalancer.addConnectResult(backend, ConnectionResult.TIMEOUT);
			throw e;
		}
	}

	@Override
	public void release(Connection<T, E> connection) {
		ObjectPool<Connection<T, E>> pool = poolOf(connection);
		if (pool != null) {
			pool.release(connection);
			loadBalancer.connectionReturned(connection.getEndpoint());
			loadBalancer.addRequestResult(connection.getEndpoint(), RequestResult.SUCCESS);
		}
	}

	@Override
	public void remove(Connection<T, E> connection) {
		ObjectPool<Connection<T, E>> pool = poolOf(connection);
		if (pool != null) {
			pool.remove(connection);
			loadBalancer.connectionReturned(connection.getEndpoint());
			loadBalancer.addRequestResult(connection.getEndpoint(), RequestResult.FAILED);
		} else {
			connection.close();
		}
	}

	private synchronized ObjectPool<Connection<T, E>> poolOf(Connection<T, E> connection) {
		return backendPools.get(connection.getEndpoint());
	}

	private void restoreIfDue() {
		boolean due;
		synchronized (this) {
			due = System.nanoTime() - lastOfferNanos >= restoreIntervalNanos;
		}
		if (due) {
			offerBackends();
		}
	}

	private void offerBackends() {
		HashSet<E> backends;
		synchronized (this) {
			backends = new HashSet<E>(backendPools.keySet());
			lastOfferNanos = System.nanoTime();
		}
		loadBalancer.offerBackends(backends, onBackendsChosen);
	}
}
