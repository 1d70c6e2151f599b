/*
 * Pairs each unit with its TimeUnit so that Amount.as can convert between units.
 */
package com.torrinex.rtp.common.quantity;

import java.util.concurrent.TimeUnit;

/**
 * Units of time for {@link Amount}.
 */
public enum Time {
	MILLISECONDS(TimeUnit.MILLISECONDS),
	SECONDS(TimeUnit.SECONDS);

	private final TimeUnit timeUnit;

	Time(TimeUnit timeUnit) {
		this.timeUnit = timeUnit;
	}

	/**
	 * Package-private, and used by Amount.as.
	 */
	TimeUnit getTimeUnit() {
		return timeUnit;
	}
}
