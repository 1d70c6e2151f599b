/*
 * Queues prepared asynchronous Thrift calls in pendingCalls for a subclass to send, and leaves
 * each subclass to supply a transport for a URL.
 */
package com.torrinex.rtp.async.client;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.thrift.TException;
import org.apache.thrift.async.TAsyncMethodCall;

/**
 * 异步的客户端连接管理器.<br>
 * 负责管理一个到服务端的连接. 所有的异步方法调用都会提交, 并经由管理器管理的唯一一连接发送.
 *
 */
public abstract class AsyncClientManager<T extends AsyncClientTransport> {

	// 所有待发送的请求集合.
	protected final LinkedBlockingQueue<TAsyncMethodCall<?>> pendingCalls = new LinkedBlockingQueue<TAsyncMethodCall<?>>();

	public void call(TAsyncMethodCall<?> method) throws TException {
		// The call is prepared before it is queued, so a TException here means the call never
		// enters the queue.
		method.prepareMethodCall();
		pendingCalls.add(method);
	}

	public void stop() {
	}

	abstract public T getTransport(String url) throws Exception;
}
