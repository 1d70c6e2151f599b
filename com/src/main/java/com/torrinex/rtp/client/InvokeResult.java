/*
 * Holds an invocation's return value or the throwable it raised, through plain getters and
 * setters.
 */
package com.torrinex.rtp.client;

/**
 *
 *convey result invoked
 */
public class InvokeResult {
	private Object value;
	private Throwable t;
	public Object getValue() {
		return value;
	}
	public void setValue(Object value) {
		this.value = value;
	}
	public Throwable getT() {
		return t;
	}
	public void setT(Throwable t) {
		this.t = t;
	}
}
