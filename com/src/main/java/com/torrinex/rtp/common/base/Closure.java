package com.torrinex.rtp.common.base;

/**
 * A callback that takes one item and returns nothing.
 */
public interface Closure<T> {
	void execute(T item);
}
