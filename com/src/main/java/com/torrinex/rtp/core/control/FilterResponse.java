package com.torrinex.rtp.core.control;

/**
 * Result of a filter's process: a fault stops the message, with its message as the reason.
 */
public class FilterResponse {

    public static final FilterResponse SUCCESS_RESPONSE = new FilterResponse(false, null);

    private final boolean fault;

    private final String message;

    public FilterResponse(boolean fault, String message) {
        this.fault = fault;
        this.message = message;
    }

    public boolean isFault() {
        return fault;
    }

    public String getMessage() {
        return message;
    }
}
