/*
 * An immutable map key built from seven values of a StatisticEvent: side, local host and port,
 * target host and port, service and operation. Nothing else is read from the event, so events that
 * differ only in other respects, such as phase or time, share one key. equals and hashCode both
 * cover exactly these seven fields.
 */
package com.torrinex.rtp.statistic;

import com.torrinex.rtp.core.Constants;
import com.torrinex.rtp.core.statistic.StatisticEvent;

import java.util.Objects;

/**
 * Key of the statistics maps: calls with the same side, local and target endpoint, service and
 * operation are counted together.
 */
public class Statistics {

    private final Constants.Side side;
    private final String localHost;
    private final int localPort;
    private final String targetHost;
    private final int targetPort;
    private final String service;
    private final String operation;

    public Statistics(StatisticEvent event) {
        this.side = event.getSide();
        this.localHost = event.getLocalHost();
        this.localPort = event.getLocalPort();
        this.targetHost = event.getTargetHost();
        this.targetPort = event.getTargetPort();
        this.service = event.getService();
        this.operation = event.getOperation();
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

    public String getService() {
        return service;
    }

    public String getOperation() {
        return operation;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Statistics)) {
            return false;
        }
        Statistics other = (Statistics) obj;
        // side is compared with == because it is an enum; the strings use Objects.equals, so two
        // null hosts or services count as equal.
        return side == other.side && localPort == other.localPort && targetPort == other.targetPort
                && Objects.equals(localHost, other.localHost) && Objects.equals(targetHost, other.targetHost)
                && Objects.equals(service, other.service) && Objects.equals(operation, other.operation);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal keys land in the same hash
        // bucket.
        return Objects.hash(side, localHost, localPort, targetHost, targetPort, service, operation);
    }
}
