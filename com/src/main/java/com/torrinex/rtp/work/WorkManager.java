/*
 * Runs javax resource-adapter Work items on a thread pool, wrapping each in a WorkerContext and
 * passing it to one of two IWorkExecutor strategies. All submissions go through executeWork, which
 * rejects work once dispose has shut the pool down and nulled its field, and rethrows any
 * WorkException the context records. The pool is built only in the constructor, so a disposed
 * instance stays stopped.
 */
package com.torrinex.rtp.work;

import com.torrinex.rtp.utils.Latch;

import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkCompletedException;
import javax.resource.spi.work.WorkException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkManager {
	/** Logger */
	private static final Logger LOGGER = LoggerFactory.getLogger(WorkManager.class);
	/** Time to wait for termination after a forceful shutdown */
	private static final long FORCEFUL_SHUTDOWN_TIMEOUT = 5000L;

	/** Lazy loading singleton wrapper class */
	private static class WorkManagerHolder {
		static final WorkManager instance = new WorkManager();
	}

	/** Work executor */
	@SuppressWarnings("rawtypes")
	private volatile ExecutorService workExecutorService;
	private final IWorkExecutor startWorkExecutor;
	private final IWorkExecutor scheduleWorkExecutor;

	/**
	 * Milliseconds dispose waits for queued and running work to finish before forcing shutdown.
	 */
	private int gracefulShutdownTimeout = 5000;

	public static WorkManager getInstance() {
		return WorkManagerHolder.instance;
	}

	public WorkManager() {
		// Four core threads, at most seven, idle extras retired at once, and an unbounded queue
		// for waiting work.
		this.workExecutorService = new ThreadPoolExecutor(4, 7, 0L, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>());

		this.startWorkExecutor = new StartWorkExecutor();
		this.scheduleWorkExecutor = new ScheduleWorkExecutor();
	}

	private void executeWork(WorkerContext work, IWorkExecutor workExecutor) throws WorkException {
		// read once, as dispose() may null the field meanwhile
		ExecutorService executor = this.workExecutorService;
		if (executor == null || executor.isShutdown()) {

			throw new IllegalStateException("This RtpWorkManager is stopped");
		}

		try {
			// The context learns its manager before execution; afterwards any WorkException it
			// recorded is thrown to the caller.
			work.workAccepted(this);
			workExecutor.doExecute(work, executor);
			WorkException exception = work.getWorkException();

			if (null != exception) {

				throw exception;
			}
		} catch (InterruptedException e) {
			// An interrupt is reported as a WorkCompletedException with error code -1 and the
			// interrupt as cause.
			WorkCompletedException wcj = new WorkCompletedException("The execution has been interrupted for WorkManager: ", e);
			wcj.setErrorCode("-1");
			throw wcj;
		}
	}

	public boolean isStarted() {
		return this.workExecutorService != null && !this.workExecutorService.isShutdown();
	}

	@SuppressWarnings("rawtypes")
	public synchronized void dispose() {
		if (this.workExecutorService != null) {

			// Graceful stage: shutdown stops new submissions and lets queued and running work
			// finish within gracefulShutdownTimeout ms; if that expires, shutdownNow interrupts
			// running tasks and returns those never started, and a further five seconds are
			// allowed.
			this.workExecutorService.shutdown();
			try {

				if (!this.workExecutorService.awaitTermination(this.gracefulShutdownTimeout, TimeUnit.MILLISECONDS)) {
					List outstanding = this.workExecutorService.shutdownNow();
					if (!this.workExecutorService.awaitTermination(FORCEFUL_SHUTDOWN_TIMEOUT, TimeUnit.MILLISECONDS)) {

						// Reports the count of never-started items, or No when none were returned.
						LOGGER.warn(MessageFormat.format("Pool did not terminate in time; {0} work items were cancelled.", outstanding.isEmpty() ? "No" : Integer
								.toString(outstanding.size())));
					} else if (!outstanding.isEmpty()) {

						LOGGER.warn(MessageFormat.format("Pool {0} terminated; {1} work items were cancelled.", "",
								Integer.toString(outstanding.size())));
					}

				}

			} catch (InterruptedException ie) {

				this.workExecutorService.shutdownNow(); // (Re-)Cancel if
														// current thread also
														// interrupted
				Thread.currentThread().interrupt(); // Preserve interrupt status

			} finally {

				// Nulling the field in every outcome makes isStarted false and executeWork reject
				// further work.
				this.workExecutorService = null;
			}

		}
	}

	public void doWork(Work work) throws WorkException {
		this.executeWork(new WorkerContext(work), startWorkExecutor);
	}

	public void doWorkInPool(Work work) throws WorkException {
		this.executeWork(new WorkerContext(work), scheduleWorkExecutor);
	}

	/**
	 * 同步执行一组连续的任务
	 */
	public void syncDoSerialWork(List<Work> list) throws WorkException, InterruptedException {
		if (list == null) {
			LOGGER.warn("No work in worklist!");
			return;
		}
		// For three items the latch gets count 3 and all three contexts share it; if executeWork
		// throws midway, later items are not submitted and no wait happens.
		Latch latch = new Latch(list.size());
		for (Work item : list) {
			WorkerContext wrappedWork = new WorkerContext(item);
			wrappedWork.setInjectLatch(latch);
			// Items are submitted one after another before any waiting, so the pool may run
			// several at once.
			this.executeWork(wrappedWork, scheduleWorkExecutor);
		}
		latch.await();
	}

	/**
	 * 同步执行一组连续的任务
	 */
	public boolean syncDoSerialWork(List<Work> list, long timeout, TimeUnit unit) throws WorkException, InterruptedException {
		if (list == null) {
			LOGGER.warn("No work in worklist!");
			// A null list counts as success and returns true without waiting.
			return true;
		}
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("syncDoSerialWork : [timeout:" + timeout + ",unit:" + unit.toString() + ", " + list.size() + " items in worklist:" + list + "]");
		}
		Latch latch = new Latch(list.size());
		for (Work item : list) {
			WorkerContext wrappedWork = new WorkerContext(item);
			wrappedWork.setInjectLatch(latch);
			this.executeWork(wrappedWork, scheduleWorkExecutor);
		}
		boolean result = latch.await(timeout, unit);
		LOGGER.info("syncDoSerialWork result = " + result);
		return result;
	}

}
