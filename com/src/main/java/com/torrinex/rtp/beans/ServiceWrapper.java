/*
 * Pairs a service with the time it was last seen active and a fixed expiration span in
 * nanoseconds. The service and the activity counter can be replaced, but the expiration span is
 * fixed when the object is built.
 */
package com.torrinex.rtp.beans;

import com.torrinex.rtp.jms.beans.Service;

import java.util.concurrent.atomic.AtomicLong;

public class ServiceWrapper {

	/**
	 * 服务实例
	 */
	private Service service;
	
	/**
	 * 服务上次活跃时间
	 */
	private AtomicLong lastActive;
	
	/**
	 * 服务过期纳秒数
	 */
	private final long expirationNanos;

	public Service getService() {
		return service;
	}

	public void setService(Service service) {
		this.service = service;
	}

	/**
	 * Returns the counter object itself, not a copy of its value. Callers can refresh the activity
	 * time in place, and any other holder of the same reference sees the change.
	 */
	public AtomicLong getLastActive() {
		return lastActive;
	}

	public void setLastActive(AtomicLong lastActive) {
		this.lastActive = lastActive;
	}

	public long getExpirationNanos() {
		return expirationNanos;
	}

	/**
	 * Keeps the AtomicLong passed in by reference, so the caller and this wrapper share one
	 * counter.
	 */
	public ServiceWrapper(Service service, AtomicLong lastActive, long expirationNanos) {
		super();
		this.service = service;
		this.lastActive = lastActive;
		this.expirationNanos = expirationNanos;
	}

	@Override
	public String toString() {
		return "ServiceWrapper [service=" + service + ", lastActive=" + lastActive + ", expirationNanos="
				+ expirationNanos + "]";
	}

	
}
