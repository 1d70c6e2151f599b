/*
 * Keeps three atomic counters per backend key in a concurrent map, made on first use by any
 * recording method. connected and released move the first counter up and down, requestResult bumps
 * the second and, on failure, the third, and toString prints every backend's three values.
 */
package com.torrinex.rtp.net.monitoring;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts, per backend of one service, the leased connections and the requests and failed
 * requests.
 */
public class TrafficMonitor<K> {
	private final String name;
	/**
	 * Index 0 counts currently leased connections, index 1 requests, index 2 failed requests.
	 */
	private final ConcurrentMap<K, AtomicLong[]> traffic = new ConcurrentHashMap<K, AtomicLong[]>();

	public TrafficMonitor(String name) {
		this.name = name;
	}

	public void connected(K backend) {
		counters(backend)[0].incrementAndGet();
	}

	public void released(K backend) {
		counters(backend)[0].decrementAndGet();
	}

	public void requestResult(K backend, boolean success) {
		AtomicLong[] counters = counters(backend);
		counters[1].incrementAndGet();
		if (!success) {
			counters[2].incrementAndGet();
		}
	}

	private AtomicLong[] counters(K backend) {
		AtomicLong[] counters = traffic.get(backend);
		if (counters == null) {
			// putIfAbsent followed by get, not put, so threads racing on a new backend all end up
			// with the one array that won; a losing fresh array is dropped.
			traffic.putIfAbsent(backend, new AtomicLong[] {new AtomicLong(), new AtomicLong(), new AtomicLong()});
			counters = traffic.get(backend);
		}
		return counters;
	}

	/**
	 * name{backend=connections/requests/failures, ...}
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name).append('{');
		for (Map.Entry<K, AtomicLong[]> entry : traffic.entrySet()) {
			AtomicLong[] c = entry.getValue();
			sb.append(entry.getKey()).append('=').append(c[0]).append('/').append(c[1]).append('/').append(c[2]).append(", ");
		}
		return sb.append('}').toString();
	}
}
