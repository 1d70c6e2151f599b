package com.torrinex.rtp.work;

import com.torrinex.rtp.utils.Latch;

import java.util.concurrent.CountDownLatch;

import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkCompletedException;
import javax.resource.spi.work.WorkException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a Work for the pool. A failure of the work is kept as a WorkCompletedException; the
 * injected latch, if any, is released when the work ends, whether it failed or not.
 */
public class WorkerContext implements Runnable {

	private static final Logger LOGGER = LoggerFactory.getLogger(WorkerContext.class);

	private final Work work;

	private final CountDownLatch startLatch = new CountDownLatch(1);

	private volatile Latch injectLatch;

	private volatile WorkException workException;

	public WorkerContext(Work work) {
		this.work = work;
	}

	/**
	 * Called by the work manager that takes the work, before it is handed to an executor.
	 */
	public void workAccepted(Object workManager) {
		LOGGER.debug("work {} accepted by {}.", work, workManager);
	}

	@Override
	public void run() {
		startLatch.countDown();
		try {
			work.run();
		} catch (Throwable t) {
			LOGGER.warn("work " + work + " failed.", t);
			workException = new WorkCompletedException(t);
		} finally {
			if (injectLatch != null) {
				injectLatch.release();
			}
		}
	}

	/**
	 * Blocks until run() has begun.
	 */
	void waitStarted() throws InterruptedException {
		startLatch.await();
	}

	public WorkException getWorkException() {
		return workException;
	}

	public void setInjectLatch(Latch latch) {
		this.injectLatch = latch;
	}
}
