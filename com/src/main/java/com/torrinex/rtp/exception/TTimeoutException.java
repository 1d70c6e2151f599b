package com.torrinex.rtp.exception;

import org.apache.thrift.TException;

/**
 * Waiting for a pooled connection timed out.
 */
public class TTimeoutException extends TException {

	private static final long serialVersionUID = 1L;

	public TTimeoutException(Throwable cause) {
		super(cause);
	}
}
