package com.torrinex.rtp.client.callers;

/**
 * Learns the outcome of one call.
 */
interface ResultCapture
{
    void success();

    /**
     * @return true when the failure goes on to the caller's callback, false when it was handled
     *         here (e.g. the call is retried)
     */
    boolean fail(Exception t);
}
