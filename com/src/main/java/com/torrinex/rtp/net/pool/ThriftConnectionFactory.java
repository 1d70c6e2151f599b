/*
 * Makes TNonblockingSocket connections to one endpoint and counts how many are alive. create
 * refuses once the count reaches the limit, and destroy lowers the count again and closes the
 * connection. ConnectionPool asks mayCreate, calls create, and passes each connection it drops to
 * destroy. The constructor rejects a non-positive limit and SSL, and the three methods that read
 * or change the count are synchronized.
 */
package com.torrinex.rtp.net.pool;

import com.torrinex.rtp.common.base.Closure;
import com.torrinex.rtp.common.quantity.Amount;
import com.torrinex.rtp.common.quantity.Time;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.thrift.transport.TNonblockingSocket;
import org.apache.thrift.transport.TTransport;

/**
 * Creates Thrift connections to one backend, at most maxConnections alive at a time. The
 * connections are nonblocking sockets (framed by the async client); they connect on their first
 * call.
 */
public class ThriftConnectionFactory {
	public enum TransportType {
		NONBLOCKING;

		/**
		 * Only nonblocking framed transports are made, the only kind the async clients use.
		 */
		public static TransportType get(boolean framedTransport, boolean nonblocking) {
			// Anything but both flags true throws IllegalArgumentException; there is only one
			// value to return.
			Preconditions.checkArgument(framedTransport && nonblocking, "only nonblocking framed transports are supported");
			return NONBLOCKING;
		}
	}

	private final InetSocketAddress endpoint;
	private final int maxConnections;
	private final int socketTimeoutMs;
	private final Closure<Connection<TTransport, InetSocketAddress>> postCreateCallback;
	/**
	 * Connections created and not yet destroyed, guarded by this object's monitor.
	 */
	private int activeConnections = 0;

	public ThriftConnectionFactory(InetSocketAddress endpoint, int maxConnections, TransportType transportType,
			Amount<Long, Time> socketTimeout, Closure<Connection<TTransport, InetSocketAddress>> postCreateCallback,
			boolean sslTransport) {
		Preconditions.checkArgument(maxConnections > 0, "maxConnections must be positive");
		Preconditions.checkArgument(!sslTransport, "ssl is not supported by nonblocking transports");
		this.endpoint = endpoint;
		this.maxConnections = maxConnections;
		// A null timeout becomes 0 milliseconds; otherwise the millisecond value is cast to int.
		this.socketTimeoutMs = socketTimeout == null ? 0 : (int) socketTimeout.as(Time.MILLISECONDS);
		this.postCreateCallback = postCreateCallback;
	}

	public InetSocketAddress getEndpoint() {
		return endpoint;
	}

	public synchronized boolean mayCreate() {
		return activeConnections < maxConnections;
	}

	public synchronized Connection<TTransport, InetSocketAddress> create() throws ResourceExhaustedException {
		// Checked again under this monitor for callers that did not call mayCreate first.
		if (!mayCreate()) {
			throw new ResourceExhaustedException("already " + maxConnections + " connections to " + endpoint);
		}
		TNonblockingSocket socket;
		try {
			// An IOException here becomes ResourceExhaustedException and leaves the count
			// unchanged, since the count only rises after the socket exists.
			socket = new TNonblockingSocket(endpoint.getHostString(), endpoint.getPort(), socketTimeoutMs);
		} catch (IOException e) {
			throw new ResourceExhaustedException("cannot create a connection to " + endpoint, e);
		}
		Connection<TTransport, InetSocketAddress> connection = new TTransportConnection(socket, endpoint);
		activeConnections++;
		postCreateCallback.execute(connection);
		return connection;
	}

	/**
	 * Closes a connection made by create.
	 */
	public synchronized void destroy(Connection<TTransport, InetSocketAddress> connection) {
		// The count goes down once per call; ConnectionPool calls this only for connections it has
		// just taken out of its idle deque or leased set.
		activeConnections--;
		connection.close();
	}
}
