/*
 * Writes a minimal config.xml with one-second monitor intervals and initialises Environment from
 * it. It then raises MonitorService's logger to debug and attaches an appender that queues each
 * rendered message. The StatisticService is taken from ServiceLoader, fed events on both sides,
 * and the test waits for logged reports containing the expected totals. Reports go from the
 * appender into REPORTS and are drained into SEEN, so each awaitReport can scan every report seen
 * so far.
 */
package com.torrinex.rtp.statistic;

import static org.junit.Assert.assertTrue;

import com.torrinex.rtp.cfg.Environment;
import com.torrinex.rtp.core.Constants.Phase;
import com.torrinex.rtp.core.Constants.Side;
import com.torrinex.rtp.core.statistic.StatisticEvent;
import com.torrinex.rtp.core.statistic.StatisticService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

/**
 * The service found through ServiceLoader counts events per key and reports them every second as
 * StatusInfo, which MonitorService logs (at debug level) for the monitor center.
 */
public class ConnectBasedStatisticServiceTest {
    /**
     * The appender may run on the reporting thread, so a blocking, thread-safe queue carries
     * messages to the test thread; only the test thread reads SEEN.
     */
    private static final BlockingQueue<String> REPORTS = new LinkedBlockingQueue<String>();
    private static final List<String> SEEN = new ArrayList<String>();

    private static StatisticEvent event(Phase phase, Side side, String local, int localPort, String target, int targetPort, long time) {
        return new StatisticEvent(phase, side, local, localPort, target, targetPort, time, "svc", "op");
    }

    /** Waits for a report holding every part; reports seen before count too. */
    private static void awaitReport(String... parts) throws InterruptedException {
        // Each call has its own 10 s deadline, which fits inside the test's 20 s timeout for two
        // calls.
        long deadline = System.currentTimeMillis() + 10000;
        for (int i = 0; System.currentTimeMillis() < deadline; i++) {
            // Drains the queue until report i exists or time runs out; i restarts at 0 on every
            // call, so reports already seen are checked again.
            while (i >= SEEN.size() && System.currentTimeMillis() < deadline) {
                String report = REPORTS.poll(100, TimeUnit.MILLISECONDS);
                if (report != null) {
                    SEEN.add(report);
                }
            }
            // Starts false when the deadline passed before report i arrived, so that every part
            // then fails.
            boolean all = i < SEEN.size();
            for (String part : parts) {
                // a part may list alternatives, separated by '|'
                boolean any = false;
                for (String alternative : part.split("\\|")) {
                    // Because any includes all, once a part fails, every later part fails too;
                    // together they act as an AND. For example, "servicesList:[svc,
                    // svc2]|servicesList:[svc2, svc]" passes with either order.
                    any = any || all && SEEN.get(i).contains(alternative);
                }
                all = any;
            }
            if (all) {
                return;
            }
        }
        throw new AssertionError("no report with " + String.join(", ", parts) + " in " + SEEN);
    }

    @Test(timeout = 20000)
    public void countsCallsPerKeyAndReportsThem() throws Exception {
        File config = File.createTempFile("config", ".xml");
        config.deleteOnExit();
        Files.write(config.toPath(), ("<rtp centerEnable=\"true\"><registry/><heartBeat/><heartBeatClient/>"
                + "<monitor interval=\"1\"/><monitorClient interval=\"1\"/></rtp>").getBytes(StandardCharsets.UTF_8));
        Environment.getInstance().init(config.getPath());
        Logger monitorLogger = Logger.getLogger(MonitorService.class);
        monitorLogger.setLevel(Level.DEBUG);
        monitorLogger.addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                REPORTS.add(event.getRenderedMessage());
            }

            public void close() {
            }

            public boolean requiresLayout() {
                return false;
            }
        });

        StatisticService service = null;
        // If several providers are registered, the last one found is the one kept.
        for (StatisticService found : ServiceLoader.load(StatisticService.class)) {
            service = found;
        }
        assertTrue(String.valueOf(service), service instanceof ConnectBasedStatisticService);

        service.collect(event(Phase.AFTER, Side.SERVER, "127.0.0.1", 7001, "127.0.0.2", 50000, 10));
        service.collect(event(Phase.AFTER, Side.SERVER, "127.0.0.1", 7001, "127.0.0.2", 50000, 30));
        // Same key as the two calls above, so the expected totals are count 3, successCount 2 (the
        // FAIL is not a success), maxTime 30, minTime 10 and totalTime 10+30+20=60.
        service.collect(event(Phase.FAIL, Side.SERVER, "127.0.0.1", 7001, "127.0.0.2", 50000, 20));
        // not counted: the start of a call, and an event without a port
        service.collect(event(Phase.BEFORE, Side.SERVER, "127.0.0.1", 7001, "127.0.0.2", 50000, 99));
        service.collect(event(Phase.AFTER, Side.SERVER, "127.0.0.1", 7001, "127.0.0.2", 0, 99));
        // A client-side key with a single five-unit call, which yields count 1, with max, min and
        // total all 5.
        service.collect(event(Phase.AFTER, Side.CLIENT, "127.0.0.2", 50000, "127.0.0.1", 7001, 5));
        // A different service and local port make this a separate key, yet its service svc2 is
        // expected in the same client report's servicesList.
        service.collect(new StatisticEvent(Phase.AFTER, Side.CLIENT, "127.0.0.2", 50001, "127.0.0.1", 7002, 5, "svc2", "op"));

        awaitReport("id:127.0.0.1:7001", "type:2", "serviceId:svc, ip:127.0.0.2, port:50000, localPort:7001",
                "name:op, count:3, successCount:2, maxTime:30, minTime:10, totalTime:60");
        awaitReport("id:127.0.0.2,", "flag:1", "servicesList:[svc, svc2]|servicesList:[svc2, svc]", "serviceId:svc, ip:127.0.0.1, port:7001, localPort:50000",
                "name:op, count:1, successCount:1, maxTime:5, minTime:5, totalTime:5");
    }
}
