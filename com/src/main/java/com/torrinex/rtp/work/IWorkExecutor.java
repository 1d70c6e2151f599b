/*
 * Strategy by which WorkManager hands a wrapped work item to an executor.
 */
package com.torrinex.rtp.work;

import java.util.concurrent.Executor;

import javax.resource.spi.work.WorkException;

public interface IWorkExecutor {

	void doExecute(WorkerContext work, Executor executorService) throws WorkException, InterruptedException;
}
