/*
 * Runs RegisterService requests by queueing each one as a task on the RegisterServiceClientFactory
 * singleton instead of calling the Thrift proxy directly. The async methods queue a task whose
 * doExecute forwards to the proxy with the caller's callback and return at once. The blocking
 * methods queue the same kind of task with their own callback and exception listener, wait on a
 * per-call lock until an outcome is recorded, then return the result or throw a
 * TApplicationException. Every request task reads getProxyAsyncIface() only when it executes, so
 * setProxyAsyncIface must have been called with a non-null proxy before any queued task runs.
 */
package com.torrinex.rtp;

import com.torrinex.rtp.async.client.AsyncPushIface;
import com.torrinex.rtp.beans.URL;
import com.torrinex.rtp.core.ContextHelper;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.async.AsyncMethodCallback;
import org.apache.thrift.async.AsyncPushMethodCallback;
import org.apache.thrift.async.TAsyncMethodCall;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterServiceClient {
	private static Logger LOGGER = LoggerFactory
			.getLogger(RegisterServiceClient.class);

	/**
	 * Raw Thrift client, set through the package-private setter. Within this class it is used only
	 * by registerPushCallback to look up push method calls by name.
	 */
	private RegisterService.AsyncClient asyncClient;
	private URL url;
	private String inquiry;
	/**
	 * Volatile so a value written through setAvailable on one thread is seen by isAvailable on
	 * another without locking. It stays false until setAvailable is called.
	 */
	private volatile boolean available = false;

	/**
	 * Target of every request task. It is read when doExecute runs, not when the task is queued,
	 * so a proxy replaced in between is the one used.
	 */
	private RegisterService.AsyncIface proxyAsyncIface;
	/**
	 * Used only by asyncPushInit.
	 */
	private AsyncPushIface proxyAsyncPushIface;

	/**
	 * Returns as soon as the task is queued, not when the server answers. The response or error
	 * reaches resultHandler through the proxy.
	 */
	public void asyncRegisterProviders(final RegisterInfo registerInfo,
			final AsyncMethodCallback<RegisterResult> resultHandler)
			throws TException {
		// AsyncCall is an inner class of the factory, so it has to be built from the singleton
		// instance with getInstance().new.
		RegisterServiceClientFactory.AsyncCall<RegisterResult> asyncCall = RegisterServiceClientFactory.getInstance().new AsyncCall<RegisterResult>() {
			@Override
			public void doExecute() throws TException {
				getProxyAsyncIface().registerProviders(registerInfo,
						resultHandler);
			}
		};
		// doExecute runs only after this method has returned, so the calling thread's headers are
		// captured now and stored on the task.
		asyncCall.setThreadCache(ContextHelper.getHeaders());
		RegisterServiceClientFactory.getInstance().addAsyncCallTask(asyncCall);
	}

	/**
	 * Follows the same queue-and-return pattern as asyncRegisterProviders, with subProviders as
	 * the proxy call.
	 */
	public void asyncSubProviders(final SubscribeInfo subscribeInfo,
			final AsyncMethodCallback<SubscribeResult> resultHandler)
			throws TException {
		RegisterServiceClientFactory.AsyncCall<SubscribeResult> asyncCall = RegisterServiceClientFactory.getInstance().new AsyncCall<SubscribeResult>() {
			@Override
			public void doExecute() throws TException {
				getProxyAsyncIface().subProviders(subscribeInfo, resultHandler);
			}
		};
		asyncCall.setThreadCache(ContextHelper.getHeaders());
		RegisterServiceClientFactory.getInstance().addAsyncCallTask(asyncCall);
	}

	/**
	 * Follows the same queue-and-return pattern. serverName and ip are passed to the proxy
	 * unchanged.
	 */
	public void asyncQueryServerConf(final String serverName, final String ip,
			final AsyncMethodCallback<ServerConfInfo> resultHandler)
			throws TException {
		RegisterServiceClientFactory.AsyncCall<ServerConfInfo> asyncCall = RegisterServiceClientFactory.getInstance().new AsyncCall<ServerConfInfo>() {
			@Override
			public void doExecute() throws TException {
				getProxyAsyncIface().queryServerConf(serverName, ip,
						resultHandler);
			}
		};
		asyncCall.setThreadCache(ContextHelper.getHeaders());
		RegisterServiceClientFactory.getInstance().addAsyncCallTask(asyncCall);
	}

	public void asyncQueryCommonConf(final String ip,
			final AsyncMethodCallback<CommonConfInfo> resultHandler)
			throws TException {
		RegisterServiceClientFactory.AsyncCall<CommonConfInfo> asyncCall = RegisterServiceClientFactory.getInstance().new AsyncCall<CommonConfInfo>() {
			@Override
			public void doExecute() throws TException {
				getProxyAsyncIface().queryCommonConf(ip, resultHandler);
			}
		};
		asyncCall.setThreadCache(ContextHelper.getHeaders());
		RegisterServiceClientFactory.getInstance().addAsyncCallTask(asyncCall);
	}

	/**
	 * Follows the same queue-and-return pattern. The Address result arrives only through
	 * resultHandler.
	 */
	public void asyncPing(final AsyncMethodCallback<Address> resultHandler)
			throws TException {
		RegisterServiceClientFactory.AsyncCall<Address> asyncCall = RegisterServiceClientFactory.getInstance().new AsyncCall<Address>() {
			@Override
			public void doExecute() throws TException {
				getProxyAsyncIface().ping(resultHandler);
			}
		};
		asyncCall.setThreadCache(ContextHelper.getHeaders());
		RegisterServiceClientFactory.getInstance().addAsyncCallTask(asyncCall);
	}

	public void asyncSendContainerInfo(final ContainerInfo containerInfo,
			final AsyncMethodCallback<Void> resultHandler) throws TException {
		RegisterServiceClientFactory.AsyncCall<Void> asyncCall = RegisterServiceClientFactory.getInstance().new AsyncCall<Void>() {
			@Override
			public void doExecute() throws TException {
				getProxyAsyncIface().sendContainerInfo(containerInfo,
						resultHandler);
			}
		};
		asyncCall.setThreadCache(ContextHelper.getHeaders());
		RegisterServiceClientFactory.getInstance().addAsyncCallTask(asyncCall);
	}

	/**
	 * Blocking form of asyncRegisterProviders. It queues a task whose callback stores the outcome
	 * on the AsyncCall and wakes this thread. It then waits until isSuccess is true or an
	 * exception is recorded. It returns the response, or throws a TApplicationException when the
	 * call did not succeed.
	 */
	public RegisterResult registerProviders(final RegisterInfo registerInfo)
			throws TException {
		// A fresh lock for each call, so notifyAll only wakes the thread waiting on this request.
		final Object lock = new Object();
		RegisterServiceClientFactory.AsyncCall<RegisterResult> asyncCall = RegisterServiceClientFactory.getInstance().new AsyncCall<RegisterResult>() {
			@Override
			public void doExecute() throws TException {
				// Inside the anonymous callback below, this would mean the callback itself, so the
				// enclosing AsyncCall is captured under a separate name.
				final RegisterServiceClientFactory.AsyncCall<RegisterResult> innerAsyncCall = this;
				getProxyAsyncIface().registerProviders(registerInfo,
						new AsyncMethodCallback<RegisterResult>() {
							@Override
							public void onComplete(RegisterResult response) {
								// The outcome is stored before notifyAll. Once the waiter wakes
								// and rechecks the loop condition, it sees the success flag and
								// the result already set.
								innerAsyncCall.setSuccess(true);
								innerAsyncCall.setResult(response);
								synchronized (lock) {
									lock.notifyAll();
								}
							}

							@Override
							public void onError(Exception exception) {
								// Recording the exception is what ends the wait loop.
								// getException() becomes non-null, and the later isSuccess check
								// sends control to the throw.
								innerAsyncCall.setSuccess(false);
								innerAsyncCall.setException(exception);
								synchronized (lock) {
									lock.notifyAll();
								}
							}
						});
			}
		};
		// The listener only wakes the waiter and records nothing itself. The wait loop ends only
		// if isSuccess or getException has been set by the time the waiter reacquires the lock.
		asyncCall
				.setExpListener(new RegisterServiceClientFactory.ExceptionListener() {
					@Override
					public void onException(Exception exp) {
						synchronized (lock) {
							lock.notifyAll();
						}
					}
				});
		asyncCall.setThreadCache(ContextHelper.getHeaders());
		try {
			// The task is queued while this thread already holds the lock. A callback that
			// finishes early therefore blocks on the lock until wait() releases it, so its
			// notifyAll cannot be lost. An outcome already stored is also caught by the loop
			// condition before wait is reached.
			synchronized (lock) {
				RegisterServiceClientFactory.getInstance().addAsyncCallTask(asyncCall);
				// Waits until onComplete, onError or the exception listener has recorded the
				// outcome. Which one happened is read afterwards from the success flag.
				while (!asyncCall.isSuccess() && asyncCall.getException() == null) {
					lock.wait();
				}
			}
		} catch (Exception e) {
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
		}
		if (asyncCall.isSuccess()) {
			return asyncCall.getResult();
		} else {
			// Every failure is reported with the MISSING_RESULT type. Only the recorded
			// exception's message is kept, not the exception itself.
			throw new TApplicationException(
					TApplicationException.MISSING_RESULT, "registerProviders failed: "+(asyncCall
							.getException() == null ? "unknown exception"
							: asyncCall.getException().getMessage()));
		}
	}

	/**
	 * Blocking form of asyncSubProviders. The lock, wait loop and failure handling work exactly as
	 * in registerProviders.
	 */
	public SubscribeResult subProviders(final SubscribeInfo subscribeInfo)
			throws TException {
		final Object lock = new Object();
		RegisterServiceClientFactory.AsyncCall<SubscribeResult> asyncCall = RegisterServiceClientFactory.getInstance().new AsyncCall<SubscribeResult>() {
			@Override
			public void doExecute() throws TException {
				final RegisterServiceClientFactory.AsyncCall<SubscribeResult> innerAsyncCall = this;
				getProxyAsyncIface().subProviders(subscribeInfo,
						new AsyncMethodCallback<SubscribeResult>() {
							@Override
							public void onComplete(SubscribeResult response) {
								innerAsyncCall.setSuccess(true);
								innerAsyncCall.setResult(response);
								synchronized (lock) {
									lock.notifyAll();
								}
							}

							@Override
							public void onError(Exception exception) {
								innerAsyncCall.setSuccess(false);
								innerAsyncCall.setException(exception);
								synchronized (lock) {
									lock.notifyAll();
								}
							}
						});
			}
		};
		asyncCall
				.setExpListener(new RegisterServiceClientFactory.ExceptionListener() {
					@Override
					public void onException(Exception exp) {
						synchronized (lock) {
							lock.notifyAll();
						}
					}
				});
		asyncCall.setThreadCache(ContextHelper.getHeaders());
		try {
			synchronized (lock) {
				RegisterServiceClientFactory.getInstance().addAsyncCallTask(asyncCall);
				// The loop rechecks its condition after each wake-up. A spurious wake-up, or a
				// notify from the listener before any outcome is stored, sends the thread back to
				// wait().
				while (!asyncCall.isSuccess() && asyncCall.getException() == null) {
					lock.wait();
				}
			}
		} catch (Exception e) {
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
		}
		if (asyncCall.isSuccess()) {
			return asyncCall.getResult();
		} else {
			throw new TApplicationException(
					TApplicationException.MISSING_RESULT, "subProviders failed: "+(asyncCall
							.getException() == null ? "unknown exception"
							: asyncCall.getException().getMessage()));
		}
	}

	/**
	 * Blocking form of asyncQueryServerConf. It uses the same lock, wait loop and failure handling
	 * as registerProviders.
	 */
	public ServerConfInfo queryServerConf(final String serverName,
			final String ip) throws TException {
		final Object lock = new Object();
		RegisterServiceClientFactory.AsyncCall<ServerConfInfo> asyncCall = RegisterServiceClientFactory.getInstance().new AsyncCall<ServerConfInfo>() {
			@Override
			public void doExecute() throws TException {
				final RegisterServiceClientFactory.AsyncCall<ServerConfInfo> innerAsyncCall = this;
				getProxyAsyncIface().queryServerConf(serverName, ip,
						new AsyncMethodCallback<ServerConfInfo>() {
							@Override
							public void onComplete(ServerConfInfo response) {
								innerAsyncCall.setSuccess(true);
								innerAsyncCall.setResult(response);
								synchronized (lock) {
									lock.notifyAll();
								}
							}

							@Override
							public void onError(Exception exception) {
								innerAsyncCall.setSuccess(false);
								innerAsyncCall.setException(exception);
								synchronized (lock) {
									lock.notifyAll();
								}
							}
						});
			}
		};
		asyncCall
				.setExpListener(new RegisterServiceClientFactory.ExceptionListener() {
					@Override
					public void onException(Exception exp) {
						synchronized (lock) {
							lock.notifyAll();
						}
					}
				});
		asyncCall.setThreadCache(ContextHelper.getHeaders());
		try {
			synchronized (lock) {
				RegisterServiceClientFactory.getInstance().addAsyncCallTask(asyncCall);
				while (!asyncCall.isSuccess() && asyncCall.getException() == null) {
					lock.wait();
				}
			}
		} catch (Exception e) {
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
		}
		if (asyncCall.isSuccess()) {
			return asyncCall.getResult();
		} else {
			throw new TApplicationException(
					TApplicationException.MISSING_RESULT, "queryServerConf failed: "+(asyncCall
							.getException() == null ? "unknown exception"
							: asyncCall.getException().getMessage()));
		}
	}

	/**
	 * Blocking form of asyncQueryCommonConf. It uses the same lock, wait loop and failure handling
	 * as registerProviders.
	 */
	public CommonConfInfo queryCommonConf(final String ip) throws TException {
		final Object lock = new Object();
		RegisterServiceClientFactory.AsyncCall<CommonConfInfo> asyncCall = RegisterServiceClientFactory.getInstance().new AsyncCall<CommonConfInfo>() {
			@Override
			public void doExecute() throws TException {
				final RegisterServiceClientFactory.AsyncCall<CommonConfInfo> innerAsyncCall = this;
				getProxyAsyncIface().queryCommonConf(ip,
						new AsyncMethodCallback<CommonConfInfo>() {
							@Override
							public void onComplete(CommonConfInfo response) {
								innerAsyncCall.setSuccess(true);
								innerAsyncCall.setResult(response);
								synchronized (lock) {
									lock.notifyAll();
								}
							}

							@Override
							public void onError(Exception exception) {
								innerAsyncCall.setSuccess(false);
								innerAsyncCall.setException(exception);
								synchronized (lock) {
									lock.notifyAll();
								}
							}
						});
			}
		};
		asyncCall
				.setExpListener(new RegisterServiceClientFactory.ExceptionListener() {
					@Override
					public void onException(Exception exp) {
						synchronized (lock) {
							lock.notifyAll();
						}
					}
				});
		asyncCall.setThreadCache(ContextHelper.getHeaders());
		try {
			synchronized (lock) {
				RegisterServiceClientFactory.getInstance().addAsyncCallTask(asyncCall);
				while (!asyncCall.isSuccess() && asyncCall.getException() == null) {
					lock.wait();
				}
			}
		} catch (Exception e) {
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
		}
		if (asyncCall.isSuccess()) {
			return asyncCall.getResult();
		} else {
			throw new TApplicationException(
					TApplicationException.MISSING_RESULT, "queryCommonConf failed: "+(asyncCall
							.getException() == null ? "unknown exception"
							: asyncCall.getException().getMessage()));
		}
	}

	/**
	 * Blocking form of asyncPing. It returns the Address passed to onComplete, or throws "ping
	 * failed: ..." when the call did not succeed.
	 */
	public Address ping() throws TException {
		final Object lock = new Object();
		RegisterServiceClientFactory.AsyncCall<Address> asyncCall = RegisterServiceClientFactory.getInstance().new AsyncCall<Address>() {
			@Override
			public void doExecute() throws TException {
				final RegisterServiceClientFactory.AsyncCall<Address> innerAsyncCall = this;
				getProxyAsyncIface().ping(new AsyncMethodCallback<Address>() {
					@Override
					public void onComplete(Address response) {
						innerAsyncCall.setSuccess(true);
						innerAsyncCall.setResult(response);
						synchronized (lock) {
							lock.notifyAll();
						}
					}

					@Override
					public void onError(Exception exception) {
						innerAsyncCall.setSuccess(false);
						innerAsyncCall.setException(exception);
						synchronized (lock) {
							lock.notifyAll();
						}
					}
				});
			}
		};
		asyncCall
				.setExpListener(new RegisterServiceClientFactory.ExceptionListener() {
					@Override
					public void onException(Exception exp) {
						synchronized (lock) {
							lock.notifyAll();
						}
					}
				});
		asyncCall.setThreadCache(ContextHelper.getHeaders());
		try {
			synchronized (lock) {
				RegisterServiceClientFactory.getInstance().addAsyncCallTask(asyncCall);
				while (!asyncCall.isSuccess() && asyncCall.getException() == null) {
					lock.wait();
				}
			}
		} catch (Exception e) {
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
		}
		if (asyncCall.isSuccess()) {
			return asyncCall.getResult();
		} else {
			throw new TApplicationException(
					TApplicationException.MISSING_RESULT, "ping failed: "+(asyncCall
							.getException() == null ? "unknown exception"
							: asyncCall.getException().getMessage()));
		}
	}

	/**
	 * Blocking form of asyncSendContainerInfo. The response type is Void, so success is signalled
	 * only by the success flag, and the stored result is never read.
	 */
	public void sendContainerInfo(final ContainerInfo containerInfo)
			throws TException {
		final Object lock = new Object();
		RegisterServiceClientFactory.AsyncCall<Void> asyncCall = RegisterServiceClientFactory.getInstance().new AsyncCall<Void>() {
			@Override
			public void doExecute() throws TException {
				final RegisterServiceClientFactory.AsyncCall<Void> innerAsyncCall = this;
				getProxyAsyncIface().sendContainerInfo(containerInfo,
						new AsyncMethodCallback<Void>() {
							@Override
							public void onComplete(Void response) {
								// Success must be set explicitly here. The null Void response
								// leaves getException null, so without this flag the wait loop
								// would not end.
								innerAsyncCall.setSuccess(true);
								innerAsyncCall.setResult(response);
								synchronized (lock) {
									lock.notifyAll();
								}
							}

							@Override
							public void onError(Exception exception) {
								innerAsyncCall.setSuccess(false);
								innerAsyncCall.setException(exception);
								synchronized (lock) {
									lock.notifyAll();
								}
							}
						});
			}
		};
		asyncCall
				.setExpListener(new RegisterServiceClientFactory.ExceptionListener() {
					@Override
					public void onException(Exception exp) {
						synchronized (lock) {
							lock.notifyAll();
						}
					}
				});
		asyncCall.setThreadCache(ContextHelper.getHeaders());
		try {
			synchronized (lock) {
				RegisterServiceClientFactory.getInstance().addAsyncCallTask(asyncCall);
				while (!asyncCall.isSuccess() && asyncCall.getException() == null) {
					lock.wait();
				}
			}
		} catch (Exception e) {
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
		}
		if (asyncCall.isSuccess()) {
			return;
		} else {
			throw new TApplicationException(
					TApplicationException.MISSING_RESULT, "sendContainerInfo failed: "+(asyncCall
							.getException() == null ? "unknown exception"
							: asyncCall.getException().getMessage()));
		}
	}

	/**
	 * Queues pushInit on the push proxy. No headers are attached to this task and no callback or
	 * listener is given, so the caller learns nothing about the outcome.
	 */
	public void asyncPushInit() throws TException{
		RegisterServiceClientFactory.getInstance().addAsyncCallTask(
				RegisterServiceClientFactory.getInstance().new AsyncCall<Void>() {
			@Override
			public void doExecute() throws TException{
				getProxyAsyncPushIface().pushInit();
			}
		});
	}

	/**
	 * Attaches a callback to the push method call registered under method_name. initPushMethodCall
	 * is invoked first, before the map lookup. A name with no entry in the map is ignored without
	 * any error.
	 */
	public void registerPushCallback(String method_name, AsyncPushMethodCallback<?>	pushMethodCallback)
		throws TException{
		asyncClient.initPushMethodCall();
		TAsyncMethodCall methodCall = asyncClient.getPushMethodCallMap().get(method_name);
		if(methodCall != null)
		{
			methodCall.setMethodCallback(pushMethodCallback);
		}
	}

	RegisterService.AsyncClient getAsyncClient() {
		return asyncClient;
	}

	void setAsyncClient(RegisterService.AsyncClient asyncClient) {
		this.asyncClient = asyncClient;
	}

	public RegisterService.AsyncIface getProxyAsyncIface() {
		return proxyAsyncIface;
	}

	public void setProxyAsyncIface(RegisterService.AsyncIface proxyAsyncIface) {
		this.proxyAsyncIface = proxyAsyncIface;
	}

	public AsyncPushIface getProxyAsyncPushIface() {
		return proxyAsyncPushIface;
	}

	public void setProxyAsyncPushIface(AsyncPushIface proxyAsyncPushIface) {
		this.proxyAsyncPushIface = proxyAsyncPushIface;
	}

	public URL getUrl() {
		return url;
	}

	public void setUrl(URL url) {
		this.url = url;
	}

	String getInquiry() {
		return inquiry;
	}

	void setInquiry(String inquiry) {
		this.inquiry = inquiry;
	}

	/**
	 * Package-private, so only code in this package can change availability. Public callers can
	 * only read it through isAvailable.
	 */
	void setAvailable(boolean available) {
		this.available = available;
	}

	public boolean isAvailable() {
		return available;
	}
}
