package com.torrinex.rtp.work;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import javax.resource.spi.work.WorkException;
import javax.resource.spi.work.WorkRejectedException;

/**
 * Hands the work to the executor and returns once it has started running, not when it ends.
 */
public class StartWorkExecutor implements IWorkExecutor {

	@Override
	public void doExecute(WorkerContext work, Executor executor) throws WorkException, InterruptedException {
		try {
			executor.execute(work);
		} catch (RejectedExecutionException e) {
			throw new WorkRejectedException(e);
		}
		work.waitStarted();
	}

}
