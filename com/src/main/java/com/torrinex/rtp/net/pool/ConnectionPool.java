/*
 * Hands out connections to one endpoint under the pool's own monitor, as every method is
 * synchronized. get takes the most recently returned idle connection and destroys any that is no
 * longer valid. Failing that, it asks the factory for a new one while the factory is under its
 * limit, or else waits on the monitor until release or remove calls notifyAll or the deadline
 * passes. release puts valid connections back at the front of idle; remove, and release of an
 * invalid connection, hand it to the factory's destroy, which frees a slot for creation.
 */
package com.torrinex.rtp.net.pool;

import com.torrinex.rtp.common.quantity.Amount;
import com.torrinex.rtp.common.quantity.Time;
import com.torrinex.rtp.common.stats.StatsProvider;

import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The connections to one backend. get reuses an idle connection, creates one while the factory
 * allows, or else waits for one to be released or removed.
 */
public class ConnectionPool implements ObjectPool<Connection<TTransport, InetSocketAddress>> {
	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionPool.class);

	private final ThriftConnectionFactory connectionFactory;
	private final Deque<Connection<TTransport, InetSocketAddress>> idle = new ArrayDeque<Connection<TTransport, InetSocketAddress>>();
	private final Set<Connection<TTransport, InetSocketAddress>> leased = new HashSet<Connection<TTransport, InetSocketAddress>>();
	private final AtomicLong createdCounter;

	public ConnectionPool(ThriftConnectionFactory connectionFactory, StatsProvider statsProvider) {
		this.connectionFactory = connectionFactory;
		this.createdCounter = statsProvider.makeCounter("connections_created_" + connectionFactory.getEndpoint());
	}

	@Override
	public synchronized Connection<TTransport, InetSocketAddress> get(Amount<Long, Time> timeout)
			throws ResourceExhaustedException, TimeoutException {
		long timeoutMs = timeout.as(Time.MILLISECONDS);
		// The deadline is fixed once before the loop so that a wake-up that finds nothing does not
		// restart the full wait; e.g. a 500 ms timeout woken at 300 ms waits only about 200 ms
		// more.
		long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
		while (true) {
			Connection<TTransport, InetSocketAddress> connection = idle.pollFirst();
			if (connection != null) {
				if (!connection.isValid()) {
					connectionFactory.destroy(connection);
					// Destroying the dead connection frees its factory slot; the loop then tries
					// the next idle connection or a new one.
					continue;
				}
			} else if (connectionFactory.mayCreate()) {
				connection = connectionFactory.create();
				createdCounter.incrementAndGet();
			}
			if (connection != null) {
				leased.add(connection);
				return connection;
			}
			try {
				// A zero or negative timeout, such as ObjectPool.NO_TIMEOUT, waits with no bound
				// until notified.
				if (timeoutMs <= 0) {
					wait();
				} else {
					long leftMs = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
					if (leftMs <= 0) {
						throw new TimeoutException("no connection to " + connectionFactory.getEndpoint() + " within " + timeout);
					}
					wait(leftMs);
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag before turning the interruption into
				// ResourceExhaustedException.
				Thread.currentThread().interrupt();
				throw new ResourceExhaustedException("interrupted while waiting for a connection", e);
			}
		}
	}

	@Override
	public synchronized void release(Connection<TTransport, InetSocketAddress> connection) {
		// A connection not in leased, whether already handed back or from another pool, is ignored
		// so it is neither pooled twice nor destroyed twice.
		if (!leased.remove(connection)) {
			LOGGER.warn("released a connection not leased from this pool: " + connection);
			return;
		}
		if (connection.isValid()) {
			// addFirst paired with pollFirst in get makes idle a stack, so the most recently used
			// connection is reused first.
			idle.addFirst(connection);
		} else {
			connectionFactory.destroy(connection);
		}
		// Wakes every waiter in get; each rechecks idle and the factory limit.
		notifyAll();
	}

	@Override
	public synchronized void remove(Connection<TTransport, InetSocketAddress> connection) {
		if (leased.remove(connection) || idle.remove(connection)) {
			connectionFactory.destroy(connection);
			notifyAll();
		} else {
			// Unknown to this pool, so it is only closed and the factory's count is not touched.
			connection.close();
		}
	}
}
