/*
 * Submits the wrapped work through the executor's execute method and does not wait for it to run.
 */
package com.torrinex.rtp.work;

import java.util.concurrent.Executor;

import javax.resource.spi.work.WorkException;

public class ScheduleWorkExecutor implements IWorkExecutor {

	@Override
	public void doExecute(WorkerContext work, Executor executor) throws WorkException, InterruptedException {
		executor.execute(work);
	}

}
