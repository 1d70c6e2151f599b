package com.torrinex.rtp.async.client;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.async.TAsyncMethodCall;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncHttpClientManager extends AsyncClientManager<AsyncHttpClientTransport>{

	private static final Logger LOGGER = LoggerFactory.getLogger(AsyncHttpClientManager.class);
	private SelectThread selectThread;
	private final Map<String, AsyncHttpClientTransport> transports = new HashMap<String, AsyncHttpClientTransport>();
	private final Object LOCK = new Object();
	
	public AsyncHttpClientManager() {
		selectThread = new SelectThread();
		selectThread.start();
	}
	
	/**
	 * One transport per url, built on its first use.
	 */
	@Override
	public AsyncHttpClientTransport getTransport(String url) throws Exception {
		synchronized(LOCK){
			AsyncHttpClientTransport transport = transports.get(url);
			if(transport==null){
				transport = new AsyncHttpClientTransport(url);
				transports.put(url, transport);
			}
			return transport;
		}
	}

	/**
	 * Ends the loop and closes every transport.
	 */
	@Override
	public void stop() {
		selectThread.running = false;
		synchronized(LOCK){
			for (AsyncHttpClientTransport transport : transports.values()) {
				transport.close();
			}
		}
	}

	// 由循环线程负责管理
	private class SelectThread extends Thread {
		private volatile boolean running = true;

		public SelectThread() {
			super();
			// As a daemon thread it never keeps the JVM alive on its own.
			setName("AsyncHttpClientManager#SelectorThread " + this.getId());
			setDaemon(true);
		}

		@SuppressWarnings("rawtypes")
		public void run() {
			while (running) {
				try {
					// 检查是否有等待的请求, 如果有, 交给传输对象发送

					TAsyncMethodCall methodCall;
					// 如果在10秒内没有数据需要处理, 返回null, 使循环能够继续.
					while ((methodCall = pendingCalls.poll(10000L, TimeUnit.MILLISECONDS)) != null) {
						// Each call goes out on the transport it was created with. Any failure in
						// execute goes to the call's onError, and the loop keeps draining the queue.
						try {
							((AsyncHttpClientTransport) methodCall.getTransport()).execute(methodCall);
						} catch (Exception e) {
							LOGGER.warn("Caught exception in AsyncHttpClientManager!", e);
							methodCall.onError(e);
						}
					}
				} catch (Exception e) {
					// 可能是来自 pendingCalls.poll产生的异常, 忽略. 不要让线程因内部错误终止
					LOGGER.error("Ignoring uncaught exception in SelectThread", e);
				}
			}
		}
	}

}
