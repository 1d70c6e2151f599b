/*
 * Statistics dispatch: fire snapshots a ProcessContext into a StatisticEvent and passes it to each
 * loaded StatisticService in load order. The service list is built once, in a lazily initialized
 * holder class, and only read afterwards.
 */
package com.torrinex.rtp.core.statistic;

import com.torrinex.rtp.core.Constants;
import com.torrinex.rtp.core.process.ProcessContext;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns process contexts into statistic events and hands them to every StatisticService found
 * with ServiceLoader; the services are created on the first event.
 */
public class StatisticHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(StatisticHandler.class);
    private static final StatisticHandler INSTANCE = new StatisticHandler();

    /**
     * Holder idiom: the JVM initializes this class, and so runs load, once, on first access to
     * SERVICES, and other threads wait for that initialization.
     */
    private static class ServicesHolder {
        static final List<StatisticService> SERVICES = load();

        private static List<StatisticService> load() {
            List<StatisticService> services = new ArrayList<StatisticService>();
            try {
                // ServiceLoader instantiates each provider lazily inside next(), so a provider
                // that cannot be created throws there, not in load.
                Iterator<StatisticService> it = ServiceLoader.load(StatisticService.class).iterator();
                while (it.hasNext()) {
                    try {
                        services.add(it.next());
                    } catch (Throwable t) {
                        // a service that cannot start is left out, the others still count
                        LOGGER.error("start statistic service fail.", t);
                    }
                }
            } catch (Throwable t) {
                // A failure outside next(), for example in hasNext while reading provider files,
                // ends loading; the services added so far are kept, possibly none, and fire then
                // reaches only those.
                LOGGER.error("load statistic services fail.", t);
            }
            return services;
        }
    }

    public static StatisticHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Sends the event of this phase to every service; a null context is ignored.
     */
    public void fire(ProcessContext context, Constants.Phase phase) {
        if (context == null) {
            return;
        }
        StatisticEvent event = createStatisticEvent(phase, context.getSide(), context);
        for (StatisticService service : ServicesHolder.SERVICES) {
            // Only Exception is caught here, so an Error thrown by collect propagates to the
            // caller of fire.
            try {
                service.collect(event);
            } catch (Exception e) {
                LOGGER.warn("statistic service {} fail.", service, e);
            }
        }
    }

    public StatisticEvent createStatisticEvent(Constants.Phase phase, Constants.Side side, ProcessContext context) {
        InetSocketAddress local = context.getLocalAddress();
        InetSocketAddress remote = context.getRemoteAddress();
        // Elapsed time is taken now against the context's start, so a context created 1500 ms
        // earlier yields a time of 1500.
        return new StatisticEvent(phase, side, host(local), local == null ? 0 : local.getPort(), host(remote),
                remote == null ? 0 : remote.getPort(), System.currentTimeMillis() - context.getStartTime(),
                context.getServiceName(), context.getMethodName());
    }

    private static String host(InetSocketAddress address) {
        if (address == null) {
            return null;
        }
        // A resolved address gives its IP text; an unresolved one has no InetAddress, so its host
        // name string is used without a lookup.
        return address.getAddress() == null ? address.getHostString() : address.getAddress().getHostAddress();
    }
}
