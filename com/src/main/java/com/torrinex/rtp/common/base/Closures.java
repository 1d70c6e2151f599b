/*
 * Supplies a shared Closure that does nothing.
 */
package com.torrinex.rtp.common.base;

public final class Closures {
	private static final Closure<Object> NOOP = new Closure<Object>() {
		@Override
		public void execute(Object item) {
		}
	};

	private Closures() {
	}

	/**
	 * A closure that does nothing.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Closure<T> noop() {
		// The one NOOP serves every T, since it never reads its item.
		return (Closure<T>) NOOP;
	}
}
