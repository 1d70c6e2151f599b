package com.torrinex.rtp.common.stats;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands out named counters.
 */
public interface StatsProvider {
	/**
	 * Returns the counter of that name, the same one on every call.
	 */
	AtomicLong makeCounter(String name);
}
