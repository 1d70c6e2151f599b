/*
 * Tests WorkManager: doWork returns once its work has started, doWorkInPool runs work,
 * syncDoSerialWork reports whether every item ended within a timeout, and dispose stops the
 * manager. Works built by blocked() wait on the per-test gate latch. tearDown opens the gate
 * before dispose, so such works end instead of holding up dispose. One test fills the pool with
 * four blocked works, relying on a pool of four threads.
 */
package com.torrinex.rtp.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.resource.spi.work.Work;

import org.junit.After;
import org.junit.Test;

public class WorkManagerTest {

    /**
     * A new manager per test, disposed in tearDown.
     */
    private final WorkManager manager = new WorkManager();

    private final CountDownLatch gate = new CountDownLatch(1);

    @After
    public void tearDown() {
        // The gate must open before dispose; otherwise dispose would meet works that never end.
        gate.countDown();
        manager.dispose();
    }

    /**
     * Wraps a Runnable as a JCA Work whose release does nothing.
     */
    private static Work work(final Runnable body) {
        return new Work() {
            @Override
            public void run() {
                body.run();
            }

            @Override
            public void release() {
            }
        };
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of losing it, so the work simply returns.
            Thread.currentThread().interrupt();
        }
    }

    /** counts down started, then waits for the gate */
    private Work blocked(CountDownLatch started) {
        return work(() -> {
            started.countDown();
            await(gate);
        });
    }

    @Test
    public void doWorkWaitsUntilTheWorkStartsButNotUntilItEnds() throws Exception {
        // fill the pool's 4 threads, so the next work cannot start until the gate opens
        CountDownLatch busy = new CountDownLatch(4);
        // Each blocked work counts busy down once it runs, so busy reaching zero means all four
        // threads are taken.
        for (int i = 0; i < 4; i++) {
            manager.doWorkInPool(blocked(busy));
        }
        assertTrue(busy.await(5, TimeUnit.SECONDS));
        CountDownLatch started = new CountDownLatch(1);
        // doWork is called on its own thread because it blocks; the test watches that thread.
        Thread caller = new Thread(() -> {
            try {
                manager.doWork(work(() -> {
                    started.countDown();
                    // This latch is never counted down, so the work never ends; doWork must still
                    // return.
                    await(new CountDownLatch(1));
                }));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        caller.start();
        caller.join(300);
        // After 300 ms the caller is still inside doWork, because no thread is free to start its
        // work.
        assertTrue("doWork returned before its work started", caller.isAlive());
        // Opening the gate frees pool threads, so the waiting work can start and doWork can
        // return.
        gate.countDown();
        caller.join(5000);
        // returned although its work never ends
        assertFalse(caller.isAlive());
        assertTrue(started.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void doWorkInPoolRunsTheWork() throws Exception {
        CountDownLatch ran = new CountDownLatch(1);
        manager.doWorkInPool(work(ran::countDown));
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void syncDoSerialWorkWaitsForEveryItemEvenAFailingOne() throws Exception {
        AtomicInteger count = new AtomicInteger();
        CountDownLatch fail = new CountDownLatch(1);
        // the failing item throws only after it was handed over, once the last item has run
        Work failing = work(() -> {
            await(fail);
            throw new IllegalStateException("boom");
        });
        Work last = work(() -> {
            count.incrementAndGet();
            fail.countDown();
        });
        // The failing item waits until the last item has run, so this returns true only if later
        // items can run while it waits. A throwing item still counts as finished; the count is 2,
        // since only the first and last items increment.
        assertTrue(manager.syncDoSerialWork(Arrays.asList(work(count::incrementAndGet), failing, last), 5, TimeUnit.SECONDS));
        assertEquals(2, count.get());
    }

    @Test
    public void syncDoSerialWorkTimesOut() throws Exception {
        // The single item blocks on the gate, so it cannot end within 100 ms and the result is
        // false.
        assertFalse(manager.syncDoSerialWork(Collections.singletonList(blocked(new CountDownLatch(1))), 100,
                TimeUnit.MILLISECONDS));
    }

    @Test
    public void syncDoSerialWorkWithNullListSucceeds() throws Exception {
        // A null list has nothing to wait for and succeeds.
        assertTrue(manager.syncDoSerialWork(null, 1, TimeUnit.MILLISECONDS));
    }

    @Test
    public void disposeStopsTheManager() throws Exception {
        AtomicBoolean ended = new AtomicBoolean();
        // doWork returns once this work starts; it sets ended after 300 ms.
        manager.doWork(work(() -> {
            try {
                Thread.sleep(300);
                ended.set(true);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }));
        manager.doWork(blocked(new CountDownLatch(1)));
        // Since ended is checked right after, dispose must have waited for the running work.
        manager.dispose();
        // running work has its time to end; the work that never ends is then cancelled
        assertTrue(ended.get());
        assertFalse(manager.isStarted());
        try {
            // After dispose, a new submission throws IllegalStateException.
            manager.doWorkInPool(work(() -> { }));
            fail("a disposed manager must refuse work");
        } catch (IllegalStateException expected) {
        }
    }
}
