package com.torrinex.rtp.common.util;

/**
 * Computes how long to back off next, given the previous backoff.
 */
public interface BackoffStrategy {
	/**
	 * @param lastBackoffMs the previous backoff, 0 when there was none
	 */
	long calculateBackoffMs(long lastBackoffMs);
}
