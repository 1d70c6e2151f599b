package com.torrinex.rtp.common.util;

import com.torrinex.rtp.common.quantity.Amount;
import com.torrinex.rtp.common.quantity.Time;
import com.torrinex.rtp.common.stats.Stats;
import com.torrinex.rtp.common.stats.StatsProvider;
import com.google.common.base.Preconditions;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides whether to back off from a target, from the results of the requests made to it within
 * the last request window. Once the window holds at least seedSize results and more than
 * tolerateFailureRate of them failed, it backs off for as long as the strategy says; results
 * arriving during the backoff are ignored. After the backoff the target gets its full traffic
 * again (FULL_CAPACITY); a healthy window resets the strategy, a new failure burst backs off
 * longer.
 */
public class BackoffDecider {
	private static final Logger LOGGER = LoggerFactory.getLogger(BackoffDecider.class);

	public enum RecoveryType {
		FULL_CAPACITY
	}

	private final String name;
	private final double tolerateFailureRate;
	private final long requestWindowNanos;
	private final int seedSize;
	private final BackoffStrategy strategy;
	private final AtomicLong backoffCounter;
	private final Deque<Long> requests = new ArrayDeque<Long>();
	private final Deque<Long> failures = new ArrayDeque<Long>();
	private long backoffUntilNanos;
	private long lastBackoffMs;

	private BackoffDecider(Builder builder) {
		this.name = builder.name;
		this.tolerateFailureRate = builder.tolerateFailureRate;
		this.requestWindowNanos = TimeUnit.MILLISECONDS.toNanos(builder.requestWindow.as(Time.MILLISECONDS));
		this.seedSize = builder.seedSize;
		this.strategy = Preconditions.checkNotNull(builder.strategy);
		this.backoffCounter = builder.statsProvider.makeCounter(name + "_backoffs");
		this.backoffUntilNanos = System.nanoTime();
	}

	public static Builder builder(String name) {
		return new Builder(name);
	}

	public synchronized boolean shouldBackOff() {
		return System.nanoTime() - backoffUntilNanos < 0;
	}

	public synchronized void addSuccess() {
		addResult(false);
	}

	public synchronized void addFailure() {
		addResult(true);
	}

	private void addResult(boolean failed) {
		long now = System.nanoTime();
		if (now - backoffUntilNanos < 0) {
			return;
		}
		requests.addLast(now);
		if (failed) {
			failures.addLast(now);
		}
		prune(requests, now);
		prune(failures, now);
		if (requests.size() < seedSize) {
			return;
		}
		if ((double) failures.size() / requests.size() > tolerateFailureRate) {
			lastBackoffMs = strategy.calculateBackoffMs(lastBackoffMs);
			backoffUntilNanos = now + TimeUnit.MILLISECONDS.toNanos(lastBackoffMs);
			backoffCounter.incrementAndGet();
			LOGGER.warn(name + ": " + failures.size() + " of " + requests.size() + " recent requests failed, backing off " + lastBackoffMs + " ms");
			requests.clear();
			failures.clear();
		} else {
			lastBackoffMs = 0;
		}
	}

	private void prune(Deque<Long> times, long now) {
		while (!times.isEmpty() && now - times.peekFirst() > requestWindowNanos) {
			times.removeFirst();
		}
	}

	public static class Builder {
		private final String name;
		private double tolerateFailureRate;
		private Amount<Long, Time> requestWindow = Amount.of(1L, Time.SECONDS);
		private int seedSize;
		private BackoffStrategy strategy;
		private StatsProvider statsProvider = Stats.STATS_PROVIDER;

		private Builder(String name) {
			this.name = name;
		}

		public Builder withTolerateFailureRate(double tolerateFailureRate) {
			this.tolerateFailureRate = tolerateFailureRate;
			return this;
		}

		public Builder withRequestWindow(Amount<Long, Time> requestWindow) {
			this.requestWindow = requestWindow;
			return this;
		}

		public Builder withSeedSize(int seedSize) {
			this.seedSize = seedSize;
			return this;
		}

		public Builder withStrategy(BackoffStrategy strategy) {
			this.strategy = strategy;
			return this;
		}

		// FULL_CAPACITY is the only recovery there is
		public Builder withRecoveryType(RecoveryType recoveryType) {
			return this;
		}

		public Builder withStatsProvider(StatsProvider statsProvider) {
			this.statsProvider = statsProvider;
			return this;
		}

		public BackoffDecider build() {
			return new BackoffDecider(this);
		}
	}
}
