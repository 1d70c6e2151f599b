/*
 * Aggregates per-call statistic events into running counters and, when monitoring is enabled,
 * hands them to MonitorService at a fixed delay. collect filters events and queues them. A single
 * daemon thread started in the constructor takes each event off the queue and folds it into a
 * six-slot long array, held in an AtomicReference and keyed by Statistics in either the client or
 * the server map. Scheduled tasks pass those same maps to MonitorService.sendStatistic, so the
 * maps are shared between the handler thread and the scheduler threads.
 */
package com.torrinex.rtp.statistic;

import com.torrinex.rtp.beans.MonitorClient;
import com.torrinex.rtp.beans.MonitorInfo;
import com.torrinex.rtp.cfg.Environment;
import com.torrinex.rtp.core.Constants;
import com.torrinex.rtp.core.statistic.StatisticEvent;
import com.torrinex.rtp.core.statistic.StatisticService;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectBasedStatisticService implements StatisticService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectBasedStatisticService.class);
    /**
     * Bounded to 100000 events; when it is full, offer in collect returns false and the event is
     * not queued.
     */
    private BlockingQueue<StatisticEvent> queue = new LinkedBlockingQueue<StatisticEvent>(100000);
    /**
     * Each array holds, by index: 0 call count, 1 AFTER-phase count, 2 max time, 3 min time, 4
     * total time, 5 wall-clock millis of the last update, which MonitorService uses to skip stale
     * entries.
     */
    private final ConcurrentMap<Statistics, AtomicReference<long[]>> serverStatisticsMap = new ConcurrentHashMap<Statistics, AtomicReference<long[]>>();
    private final ConcurrentMap<Statistics, AtomicReference<long[]>> clientStatisticsMap = new ConcurrentHashMap<Statistics, AtomicReference<long[]>>();
    private static final int LENGTH = 6;
    /**
     * The three threads run the client and server send tasks and are named
     * connectBased-statistic-thread1, 2 and so on; as daemons they do not keep the JVM alive.
     */
    private final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(3,
            new ThreadFactory() {
                private final AtomicInteger threadNum = new AtomicInteger(1);

                public Thread newThread(Runnable r) {
                    Thread ret = new Thread(r, "connectBased-statistic-thread"
                            + threadNum.getAndIncrement());
                    ret.setDaemon(true);
                    return ret;
                }
            });
    private Thread handleThread;
    private volatile boolean running = true;

    private MonitorService monitorService;

    public ConnectBasedStatisticService() {
        monitorService = new MonitorService();
        handleThread = new Thread(new Runnable() {

            public void run() {
                // The volatile flag is checked only between events, and take blocks while the
                // queue is empty; catching Throwable keeps one bad event from ending the thread.
                while (running) {
                    try {
                        handle();
                    } catch (Throwable t) {
                        LOGGER.error("hanle statistic event fail.", t);
                    }
                }
            }
        });
        handleThread.setDaemon(true);
        handleThread.setName("ConnectBasedStatisticServiceThread");
        handleThread.start();

        boolean isClientEnable = false;
        long clientIntervalTime = 5000;
        MonitorClient monitorClient = Environment.getInstance().getConfigInfo()
            .getMonitorClient();
        if (monitorClient != null) {
            isClientEnable = monitorClient.isEnable();
            // The configured interval is multiplied by 1000 to get milliseconds, e.g. 10 gives
            // 10000; zero or a negative result falls back to 5000 ms.
            clientIntervalTime = monitorClient.getInterval() * 1000;
            if (clientIntervalTime <= 0) {
                clientIntervalTime = 5000;
            }
        }
        // Sending is scheduled only when both this monitor and the center are enabled; with a
        // fixed delay, the first run comes one interval after construction and each later run one
        // interval after the previous one finishes.
        if (isClientEnable && Environment.getInstance().getConfigInfo().isCenterEnable()) {
            final long clientInterval = clientIntervalTime;
            scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
                public void run() {
                    try {
                        monitorService.sendStatistic(clientStatisticsMap, clientInterval);
                    } catch (Throwable t) { // 防御性容错
                        LOGGER.error("Unexpected error occur at send client statistic, cause: "
                                + t.getMessage(), t);
                    }
                }
            }, clientInterval, clientInterval, TimeUnit.MILLISECONDS);
        }

        boolean isServerEnable = false;
        long serverIntervalTime = 5000;
        // Same setup as the client side, but it reads the monitor section and sends the server
        // map.
        MonitorInfo monitorInfo = Environment.getInstance().getConfigInfo().getMonitor();
        if (monitorInfo != null) {
            isServerEnable = monitorInfo.isEnable();
            serverIntervalTime = monitorInfo.getInterval() * 1000;
            if (serverIntervalTime <= 0) {
                serverIntervalTime = 5000;
            }
        }
        if (isServerEnable && Environment.getInstance().getConfigInfo().isCenterEnable()) {
            final long serverInterval = serverIntervalTime;
            scheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
                public void run() {
                    try {
                        monitorService.sendStatistic(serverStatisticsMap, serverInterval);
                    } catch (Throwable t) { // 防御性容错
                        LOGGER.error("Unexpected error occur at send server statistic, cause: "
                                + t.getMessage(), t);
                    }
                }
            }, serverInterval, serverInterval, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void collect(StatisticEvent statisticEvent) {
        LOGGER.info("receive statistic event: {}.", statisticEvent);
        // Only events past the BEFORE phase are counted, and events with either host null or
        // either port zero are dropped, since those fields feed the reported connection.
        if (statisticEvent.getPhase() == Constants.Phase.BEFORE) {
            return;
        }
        if (statisticEvent.getLocalHost() == null || statisticEvent.getTargetHost() == null
                || statisticEvent.getLocalPort() == 0 || statisticEvent.getTargetPort() == 0) {
            return;
        }
        queue.offer(statisticEvent);
    }

    private void handle() throws Exception {
        StatisticEvent statisticEvent = queue.take();
        Statistics statistics = new Statistics(statisticEvent);
        AtomicReference<long[]> reference = getReference(statistics);
        if (reference == null) {
            return;
        }
        long[] current = reference.get();
        // A fresh array is built each time rather than changing current in place, so sendStatistic
        // reads either the old array or the new one as a whole.
        long[] update = new long[LENGTH];
        long elapsedTime = statisticEvent.getTime();
        // Example: a first AFTER event taking 30 gives [1, 1, 30, 30, 30, now]; a following
        // non-AFTER event taking 50 gives [2, 1, 50, 30, 80, now].
        if (current == null) {
            update[0] = 1;
            if (statisticEvent.getPhase() == Constants.Phase.AFTER) {
                update[1] = 1;
            }
            update[2] = elapsedTime;
            update[3] = elapsedTime;
            update[4] = elapsedTime;
            update[5] = System.currentTimeMillis();
        } else {
            update[0] = current[0] + 1;
            // a failed call keeps the successes counted so far
            update[1] = statisticEvent.getPhase() == Constants.Phase.AFTER ? current[1] + 1 : current[1];
            update[2] = (current[2] > elapsedTime) ? current[2] : elapsedTime;
            update[3] = (current[3] > elapsedTime) ? elapsedTime : current[3];
            update[4] = current[4] + elapsedTime;
            update[5] = System.currentTimeMillis();
        }
        reference.compareAndSet(current, update);
    }

    private AtomicReference<long[]> getReference(Statistics statistics) {
        // CLIENT-side keys go to the client map; every other side goes to the server map.
        ConcurrentMap<Statistics, AtomicReference<long[]>> statisticsMap = serverStatisticsMap;
        if (statistics.getSide() == Constants.Side.CLIENT) {
            statisticsMap = clientStatisticsMap;
        }
        AtomicReference<long[]> reference = statisticsMap.get(statistics);
        if (reference == null) {
            // putIfAbsent followed by a second get returns whichever reference ended up in the
            // map, so one key never gets two references.
            statisticsMap.putIfAbsent(statistics, new AtomicReference<long[]>());
            reference = statisticsMap.get(statistics);
        }
        return reference;

    }

}
