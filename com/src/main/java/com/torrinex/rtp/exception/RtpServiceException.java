package com.torrinex.rtp.exception;

/**
 * The service asked for is not known to the client.
 */
public class RtpServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public RtpServiceException(String message) {
		super(message);
	}
}
