/*
 * Collects every StatisticEvent it is handed into one static unbounded queue, which tests poll to
 * see what the statistic handler fired.
 */
package com.torrinex.rtp.core.statistic;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Keeps every event; listed in the test META-INF/services.
 */
public class RecordingStatisticService implements StatisticService {
    static final BlockingQueue<StatisticEvent> EVENTS = new LinkedBlockingQueue<StatisticEvent>();

    @Override
    public void collect(StatisticEvent statisticEvent) {
        EVENTS.add(statisticEvent);
    }
}
