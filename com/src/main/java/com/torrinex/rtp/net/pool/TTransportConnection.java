/*
 * Pairs a Thrift transport with the endpoint it was made for; validity and closing go to the
 * transport, and a null transport counts as invalid and has nothing to close.
 */
package com.torrinex.rtp.net.pool;

import java.net.InetSocketAddress;

import org.apache.thrift.transport.TTransport;

/**
 * A Thrift transport to one endpoint.
 */
public class TTransportConnection implements Connection<TTransport, InetSocketAddress> {
	private final TTransport transport;
	private final InetSocketAddress endpoint;

	public TTransportConnection(TTransport transport, InetSocketAddress endpoint) {
		this.transport = transport;
		this.endpoint = endpoint;
	}

	@Override
	public TTransport get() {
		return transport;
	}

	@Override
	public InetSocketAddress getEndpoint() {
		return endpoint;
	}

	@Override
	public boolean isValid() {
		// ConnectionPool uses this to drop connections in get and in release.
		return transport != null && transport.isOpen();
	}

	@Override
	public void close() {
		if (transport != null) {
			transport.close();
		}
	}

	@Override
	public String toString() {
		return "TTransportConnection[" + endpoint + "]";
	}
}
