/*
 * Checks that ExecuteThread takes RegistryCall items off a shared blocking queue and runs them in
 * turn. It also checks that a call whose body throws hands the exception to its listener while the
 * thread goes on to the next call. Calls are queued before start, so the thread finds them already
 * waiting. Each test gets a new queue and thread. tearDown clears the running flag and interrupts,
 * so a thread blocked on an empty queue wakes and exits, then joins for up to five seconds.
 */
package com.torrinex.rtp.registry;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;

public class ExecuteThreadTest {

    private final BlockingQueue<RegistryCall<?>> queue = new LinkedBlockingQueue<RegistryCall<?>>();

    private final ExecuteThread thread = new ExecuteThread(queue, 10);

    @After
    public void tearDown() throws InterruptedException {
        thread.setRunning(false);
        thread.interrupt();
        thread.join(5000);
    }

    /**
     * Wraps a Runnable as a RegistryCall whose doRun delegates to it, so tests can queue plain
     * bodies.
     */
    private RegistryCall<Void> call(final Runnable body) {
        return new RegistryCall<Void>() {
            @Override
            protected void doRun() {
                body.run();
            }
        };
    }

    @Test
    public void runsQueuedCalls() throws Exception {
        final CountDownLatch ran = new CountDownLatch(2);
        Runnable body = new Runnable() {
            @Override
            public void run() {
                ran.countDown();
            }
        };
        queue.offer(call(body));
        queue.offer(call(body));
        thread.start();
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void failedCallGoesToItsListenerAndTheThreadGoesOn() throws Exception {
        final RuntimeException failure = new RuntimeException("center down");
        final AtomicReference<Exception> seen = new AtomicReference<Exception>();
        RegistryCall<Void> failing = call(new Runnable() {
            @Override
            public void run() {
                throw failure;
            }
        });
        failing.setExceptionListener(new RegistryCall.ExceptionListener() {
            @Override
            public void onException(Exception exception) {
                seen.set(exception);
            }
        });
        final CountDownLatch next = new CountDownLatch(1);
        queue.offer(failing);
        queue.offer(call(new Runnable() {
            @Override
            public void run() {
                next.countDown();
            }
        }));
        thread.start();
        // Reaching the second call proves the thread survived the first call's exception.
        assertTrue(next.await(5, TimeUnit.SECONDS));
        // The listener gets a wrapper: the thrown exception is its cause, not the exception
        // itself.
        assertSame(failure, seen.get().getCause());
    }
}
