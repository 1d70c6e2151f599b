package com.torrinex.rtp.net.pool;

/**
 * A connection of type T to an endpoint of type E.
 */
public interface Connection<T, E> {
	T get();

	E getEndpoint();

	/**
	 * Whether the connection can still be used.
	 */
	boolean isValid();

	void close();
}
