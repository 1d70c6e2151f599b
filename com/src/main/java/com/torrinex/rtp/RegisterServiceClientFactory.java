package com.torrinex.rtp;

import com.torrinex.rtp.async.client.AsyncPushIface;
import com.torrinex.rtp.beans.URL;
import com.torrinex.rtp.client.ThriftClientFactory;
import com.torrinex.rtp.core.ContextHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.thrift.TException;
import org.apache.thrift.transport.TMemoryBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the registry-center clients and runs their queued calls one after another, in the order
 * they were added, on one worker thread.
 */
public class RegisterServiceClientFactory extends ThriftClientFactory<RegisterService.AsyncIface> {
	private static final Logger LOGGER = LoggerFactory.getLogger(RegisterServiceClientFactory.class);

	/**
	 * The center serves RegisterService under the default service name Server gives its processor.
	 */
	private static final String SERVICE_NAME = RegisterService.class.getName();

	private static final RegisterServiceClientFactory instance = new RegisterServiceClientFactory();

	private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "RegisterServiceClient-worker");
			// daemon, so queued calls never keep the JVM alive
			thread.setDaemon(true);
			return thread;
		}
	});

	private RegisterServiceClientFactory() {
	}

	public static RegisterServiceClientFactory getInstance() {
		return instance;
	}

	/**
	 * Points a client at the center at url: a new async proxy over pooled connections to it. old
	 * is updated in place and returned, so calls already queued on it go to the new center; with
	 * no old client a new one is made.
	 */
	public synchronized RegisterServiceClient updateRegisterServiceClient(URL url, RegisterServiceClient old)
			throws Exception {
		RegisterServiceClient client = old == null ? new RegisterServiceClient() : old;
		client.setAvailable(false);
		if (clientFactory == null) {
			clientFactory = createAsyncClientFactory(RegisterService.AsyncIface.class, SERVICE_NAME, url);
		}
		// This client only holds the push calls (and their callbacks); the calls themselves go
		// through the proxy, which takes a pooled connection for each.
		RegisterService.AsyncClient asyncClient = (RegisterService.AsyncClient) createAsyncClient(new TMemoryBuffer(0));
		RegisterService.AsyncIface proxy = createAsyncIfaceProxy(asyncClient, RegisterService.AsyncIface.class,
				SERVICE_NAME, null, url, null, true);
		client.setUrl(url);
		client.setAsyncClient(asyncClient);
		client.setProxyAsyncIface(proxy);
		client.setProxyAsyncPushIface((AsyncPushIface) proxy);
		client.setAvailable(true);
		LOGGER.info("register service client points to {}.", url.toUrlString());
		return client;
	}

	/**
	 * Queues the call; calls run one at a time in the order they were added.
	 */
	public void addAsyncCallTask(AsyncCall<?> asyncCall) {
		worker.execute(asyncCall);
	}

	/**
	 * Told when doExecute throws.
	 */
	public interface ExceptionListener {
		void onException(Exception exp);
	}

	/**
	 * One queued registry call. doExecute runs on the worker thread with the context headers given
	 * by setThreadCache; its callbacks record the outcome through setSuccess, setResult and
	 * setException.
	 */
	public abstract class AsyncCall<T> implements Runnable {
		private Map<String, String> threadCache;
		private volatile boolean success;
		private volatile T result;
		private volatile Exception exception;
		private volatile ExceptionListener expListener;

		public abstract void doExecute() throws TException;

		@Override
		public void run() {
			try {
				if (threadCache != null) {
					ContextHelper.addHeaders(threadCache);
				}
				doExecute();
			} catch (Exception e) {
				LOGGER.error("execute register service call fail.", e);
				success = false;
				exception = e;
				if (expListener != null) {
					expListener.onException(e);
				}
			} finally {
				// nothing of this call's context is left for the next one
				ContextHelper.clear();
			}
		}

		/**
		 * Copies the headers, so later changes on the calling thread don't reach the queued call.
		 */
		public void setThreadCache(Map<String, String> threadCache) {
			this.threadCache = threadCache == null ? null : new HashMap<String, String>(threadCache);
		}

		public boolean isSuccess() {
			return success;
		}

		public void setSuccess(boolean success) {
			this.success = success;
		}

		public T getResult() {
			return result;
		}

		public void setResult(T result) {
			this.result = result;
		}

		public Exception getException() {
			return exception;
		}

		public void setException(Exception exception) {
			this.exception = exception;
		}

		public void setExpListener(ExceptionListener expListener) {
			this.expListener = expListener;
		}
	}
}
