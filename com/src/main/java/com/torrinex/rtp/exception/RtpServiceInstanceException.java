package com.torrinex.rtp.exception;

/**
 * The service is known but none of its instances can be used.
 */
public class RtpServiceInstanceException extends Exception {

	private static final long serialVersionUID = 1L;

	public RtpServiceInstanceException(String message) {
		super(message);
	}
}
