package com.torrinex.rtp.exception;

import org.apache.thrift.TException;

/**
 * No pooled connection could be had for the backend.
 */
public class TResourceExhaustedException extends TException {

	private static final long serialVersionUID = 1L;

	public TResourceExhaustedException(String message) {
		super(message);
	}

	public TResourceExhaustedException(Throwable cause) {
		super(cause);
	}
}
