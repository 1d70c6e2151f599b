/*
 * Immutable record of one statistic sample. StatisticHandler builds it from a ProcessContext and
 * passes it to each StatisticService. It holds both ends of the connection, the elapsed time, and
 * the called service and method.
 */
package com.torrinex.rtp.core.statistic;

import com.torrinex.rtp.core.Constants;

/**
 * One phase of one call, seen from one side; the target is the other end of the connection.
 */
public class StatisticEvent {
    private final Constants.Phase phase;
    private final Constants.Side side;
    /**
     * Each host is its address as text; it is null, with port 0, when the context lacked that
     * address.
     */
    private final String localHost;
    private final int localPort;
    private final String targetHost;
    private final int targetPort;
    private final long time;
    /**
     * These are the context's service and method names, and they are null if the context never set
     * them.
     */
    private final String service;
    private final String operation;

    public StatisticEvent(Constants.Phase phase, Constants.Side side, String localHost, int localPort,
            String targetHost, int targetPort, long time, String service, String operation) {
        this.phase = phase;
        this.side = side;
        this.localHost = localHost;
        this.localPort = localPort;
        this.targetHost = targetHost;
        this.targetPort = targetPort;
        this.time = time;
        this.service = service;
        this.operation = operation;
    }

    public Constants.Phase getPhase() {
        return phase;
    }

    public Constants.Side getSide() {
        return side;
    }

    public String getLocalHost() {
        return localHost;
    }

    public int getLocalPort() {
        return localPort;
    }

    public String getTargetHost() {
        return targetHost;
    }

    public int getTargetPort() {
        return targetPort;
    }

    /**
     * Milliseconds from the start of the call to this event.
     */
    public long getTime() {
        return time;
    }

    public String getService() {
        return service;
    }

    public String getOperation() {
        return operation;
    }

    @Override
    public String toString() {
        // Renders for example "<side> <phase> Svc.op host:port -> host:port 12ms", with the arrow
        // pointing from this side to the other end.
        return side + " " + phase + " " + service + "." + operation + " " + localHost + ":" + localPort + " -> "
                + targetHost + ":" + targetPort + " " + time + "ms";
    }
}
