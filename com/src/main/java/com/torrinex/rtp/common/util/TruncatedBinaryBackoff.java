/*
 * Doubling backoff with a ceiling: a first call (last backoff 0 or less) gets the initial value,
 * each later call doubles the last one, and the maximum caps both, even an initial value above it.
 */
package com.torrinex.rtp.common.util;

import com.torrinex.rtp.common.quantity.Amount;
import com.torrinex.rtp.common.quantity.Time;

/**
 * Starts at the initial backoff and doubles it each time, never beyond the maximum.
 */
public class TruncatedBinaryBackoff implements BackoffStrategy {
	private final long initialBackoffMs;
	private final long maxBackoffMs;

	public TruncatedBinaryBackoff(Amount<Long, Time> initialBackoff, Amount<Long, Time> maxBackoff) {
		this.initialBackoffMs = initialBackoff.as(Time.MILLISECONDS);
		this.maxBackoffMs = maxBackoff.as(Time.MILLISECONDS);
	}

	@Override
	public long calculateBackoffMs(long lastBackoffMs) {
		if (lastBackoffMs <= 0) {
			return Math.min(initialBackoffMs, maxBackoffMs);
		}
		// With initial 100 ms and max 1000 ms, successive calls give 100, 200, 400, 800, then 1000
		// each time after.
		return Math.min(lastBackoffMs * 2, maxBackoffMs);
	}
}
