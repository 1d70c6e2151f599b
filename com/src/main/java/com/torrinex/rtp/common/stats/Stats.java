/*
 * Holds one process-wide StatsProvider that keeps named counters in a concurrent map.
 */
package com.torrinex.rtp.common.stats;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The process-wide in-memory counters.
 */
public final class Stats {
	public static final StatsProvider STATS_PROVIDER = new StatsProvider() {
		private final ConcurrentMap<String, AtomicLong> counters = new ConcurrentHashMap<String, AtomicLong>();

		@Override
		public AtomicLong makeCounter(String name) {
			AtomicLong counter = counters.get(name);
			if (counter == null) {
				// putIfAbsent followed by a re-read lets racing threads agree on one counter: a
				// losing thread's new AtomicLong is dropped, and both threads get the stored one.
				counters.putIfAbsent(name, new AtomicLong());
				counter = counters.get(name);
			}
			return counter;
		}
	};

	private Stats() {
	}
}
