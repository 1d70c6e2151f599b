package com.torrinex.rtp.net.pool;

/**
 * No resource (connection, backend) could be had.
 */
public class ResourceExhaustedException extends Exception {
	private static final long serialVersionUID = 1L;

	public ResourceExhaustedException(String message) {
		super(message);
	}

	public ResourceExhaustedException(String message, Throwable cause) {
		super(message, cause);
	}
}
