package com.torrinex.rtp.net.pool;

import com.torrinex.rtp.common.quantity.Amount;
import com.torrinex.rtp.common.quantity.Time;

import java.util.concurrent.TimeoutException;

/**
 * A pool of objects that are leased with get and handed back with release (still good) or
 * remove (to be closed).
 */
public interface ObjectPool<T> {
	/**
	 * Timeout for get meaning: wait until an object is free, however long it takes.
	 */
	Amount<Long, Time> NO_TIMEOUT = Amount.of(0L, Time.MILLISECONDS);

	/**
	 * Leases an object, waiting up to timeout for one to become free.
	 *
	 * @throws ResourceExhaustedException if no object can be had
	 * @throws TimeoutException if none became free within the timeout
	 */
	T get(Amount<Long, Time> timeout) throws ResourceExhaustedException, TimeoutException;

	void release(T object);

	void remove(T object);
}
