/*
 * Background worker that takes registry calls from a queue one at a time, runs each, and sends any
 * failure back through that call's own exception listener. It sleeps for the configured timeout
 * between calls but not before the first take. It keeps looping until running is cleared.
 */
package com.torrinex.rtp.registry;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecuteThread extends Thread {

    private final static Logger LOGGER = LoggerFactory.getLogger(ExecuteThread.class);
    /**
     * Volatile so that setRunning(false) from another thread is seen, but the loop only checks it
     * after the current sleep, take and run have finished.
     */
    private volatile boolean running = true;
    private BlockingQueue<RegistryCall<?>> queue = new LinkedBlockingDeque<RegistryCall<?>>(
            100);
    private long timeout = 5000;
    private boolean first = true;
    private long initialDelay = 0;

    @Override
    public void run() {
        while (running) {
            RegistryCall<?> call = null;
            try {
                if (first) {
                    first = false;
                } else {
                    Thread.sleep(timeout);
                }
                // 这里使用了take而不是poll
                // 为的是保证queue中有活时能及时处理不受timeout影响
                call = queue.take();
                call.run();
            } catch (Throwable t) {
                LOGGER.warn("excute async registry call error.", t);
                // 无论如何都要回调到业务层
                // 可能是序列化错误等
                if (null != call) {
                    // call is still null when sleep or take itself failed, so only a failure
                    // inside run reaches a listener.
                    call.getExceptionListener().onException(new Exception(t));
                }
            }
        }
    }

    public ExecuteThread(BlockingQueue<RegistryCall<?>> queue, long timeout) {
        this.queue = queue;
        this.timeout = timeout;
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

}
