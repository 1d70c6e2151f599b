package com.torrinex.rtp.client;

import com.torrinex.rtp.HeartBeatInfo;
import com.torrinex.rtp.beans.ConfigInfo;
import com.torrinex.rtp.beans.HeartBeatClient;
import com.torrinex.rtp.cfg.Environment;
import com.torrinex.rtp.client.registry.ClientRegistryService;
import com.torrinex.rtp.rpc.RegisterCenterProxy;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side coordinator held in one static instance. init(service, inquiry) pulls a service key
 * from the register center through ClientRegistryService at most until one attempt succeeds,
 * remembering successes in a shared list so failed keys are retried on later calls, and then makes
 * sure the heartbeat timer runs when configured. The heartbeat and service-compensation timers
 * each start at most once, guarded by flags checked before and again inside LOCK.
 * createClientProxy wraps a target object in a dynamic proxy whose handler reports each call to
 * InvokeListeners, which may also supply a replacement result or exception.
 */
public class ClientManager {
	private static final Logger LOGGER = LoggerFactory.getLogger(ClientManager.class);
	
	/**
	 * cache是否初始化成功
	 */
	public static AtomicBoolean isCacheOk = new AtomicBoolean(false);
	/**
	 * Static and set only after the heartbeat timer is scheduled, so an early return in
	 * startHeartBeat leaves it false and a later init call checks again.
	 */
	public static volatile   boolean   isStart = false; 
	private static final Object LOCK = new Object();
	private ClientRegistryService clientRegistryService = new ClientRegistryService();

	public static ClientManager clientsManager = new ClientManager();
	/**
	 * Holds keys whose pull succeeded; nothing removes them, so a key is pulled successfully at
	 * most once per process.
	 */
	private static List<String> serviceNameCache = Collections.synchronizedList(new ArrayList<String>());
	private volatile boolean started = false;
	
	/**
	 * False means the register-center proxy must be recreated on the next successful ping.
	 */
	private volatile boolean heartStatus =false;

	private Timer hbTimer;
	private Timer scTimer;
	
	public static ClientManager getInstance() {
		return clientsManager;
	}

	public void init(String serviceName, String inquiry) {
		/**
		 * 1、 本地没有的情况下 2、 耗时 的情况下 时间过长
		 */
		String serviceInquiry = serviceName + (inquiry == null ? "" : "+" + inquiry);
		if (!serviceNameCache.contains(serviceInquiry)) {
			synchronized (serviceName) {
				// Re-checking under the lock means that among callers serialized on this
				// serviceName object only the first runs execute; a failed execute leaves the key
				// out, so the next call tries again.
				if (!serviceNameCache.contains(serviceInquiry)) {
					if (clientRegistryService.execute(serviceName, inquiry)) {
						LOGGER.info("initialize service {} successful.", serviceInquiry);
						serviceNameCache.add(serviceInquiry);
					} else {
						LOGGER.warn("initialize service {} failed.", serviceInquiry);
					}
				}
			}
		}
		// Runs on every init call, including cache hits; startHeartBeat returns at once when the
		// timer already exists.
		ConfigInfo cfg = Environment.getInstance().getConfigInfo();
		if (cfg != null) {
			HeartBeatClient client = cfg.getHeartBeatClient();
			if (client != null && client.isEnable()) {
				startHeartBeat();
			}
		}
	}

	/**
	 * Only the first call's task, delay and period take effect; later calls are ignored. The Timer
	 * thread is a daemon, so it does not keep the JVM alive.
	 */
	public void startServiceCompensationTask(final Runnable timerTask, int delay, long period){
		if (!started) {
			synchronized (LOCK) {
				if (!started) {
					scTimer = new Timer("client-thread-ServiceCompensation", true);
					scTimer.schedule(new TimerTask(){
						@Override
						public void run() {
							timerTask.run();
						}
		        	}, delay, period);
					started = true;
				}
			}
		}
	}
	
	private void startHeartBeat() {
		if (!isStart) {
			synchronized (LOCK) {
				if (!isStart) {
					HeartBeatClient heartBeat = Environment.getInstance().getConfigInfo().getHeartBeatClient();
					if (heartBeat == null || !heartBeat.isEnable())
						return;
					// The configured interval is in seconds; for example 5 gives a 5000 ms first
					// delay and a 5000 ms period, while 0 or less starts no timer.
					long delay = heartBeat.getInterval() * 1000;
					if (delay <= 0) {
						LOGGER.warn("client heartBeat delay time less than zero, do not start heart beat.");
						return;
					}
					hbTimer = new Timer("client-thread-ping", true);
					hbTimer.schedule(new TimerTask(){
						@Override
						public void run() {
							HeartBeatInfo heartBeatInfo = new HeartBeatInfo();
							String ip;
							try {
								ip = InetAddress.getLocalHost().getHostAddress();
							} catch (UnknownHostException e) {
								ip = "localhost";
							}
							heartBeatInfo.setAddress(ip);
							String name = ManagementFactory.getRuntimeMXBean().getName();
							// Takes the text before '@' of the runtime name; for a name like
							// "1234@host" the pid is 1234.
							String pid = name.split("@")[0];
							heartBeatInfo.setPid(Integer.parseInt(pid));
							heartBeatInfo.setTime(System.currentTimeMillis());
							try {
								// heartStatus starts false, so the first successful ping, and each
								// one after any failure, recreates the proxy until that succeeds.
								// ping() takes no arguments, so heartBeatInfo only reaches the log.
								RegisterCenterProxy.getInstance().ping();
								// recreate the proxy once the RC is reachable again
								if(!heartStatus) {
									try {
										// If recreation fails, heartStatus stays false and the
										// next successful ping tries again.
										RegisterCenterProxy.getInstance().reCreate();
										heartStatus=true;
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							} catch (Exception e) {
								//rc 链接有问题
								heartStatus=false;
							}
							// Logged on every tick, whether the ping succeeded or not.
							LOGGER.info("client heart info : " + heartBeatInfo);
						}
		        	}, delay, delay);
					isStart = true;
				}
			}
		}
	}
	
	/**
	 * 为对象创建动态代理，调用时通知监听器
	 * @param inter 代理的接口
	 * @param target 被代理的对象
	 * @param listeners 方法调用监听器
	 * @return 返回代理的对象
	 */
	public Object createClientProxy(Class<?> inter, Object target, InvokeListener ...listeners){
		// The proxy implements only the one given interface and is defined in the calling thread's
		// context class loader.
		return Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
				new Class<?>[]{inter},
				new DefaultInvocationHandler(target, listeners));
	}
	
	/**
	 * Calls listeners in array order for each invocation; a listener that throws is skipped and
	 * never stops the call or the other listeners.
	 */
	private static class DefaultInvocationHandler implements InvocationHandler{
		private final Object object;
		private final InvokeListener[] listeners;
		
		public DefaultInvocationHandler(Object object, InvokeListener ...listeners){
			this.object = object;
			this.listeners = listeners;
		}
		@Override
		public Object invoke(Object proxy, Method method, Object[] args)
				throws Throwable {
			Object result = null;
			try {
				onBefore(object, method, args);
				// A failure inside the target arrives here wrapped in InvocationTargetException,
				// and listeners in onException receive that wrapper, not the unwrapped cause.
				result = method.invoke(object, args);
				onAfter(object, method, args, result);
				return result;
			} catch (Throwable t) {
				result = onException(object, method, args, t);
				// If no listener supplies a value, the target's exception is thrown to the caller.
				if (result == null) {
					// Unwrapping lets the caller see the target's own exception rather than the
					// reflection wrapper.
					throw t instanceof InvocationTargetException ? ((InvocationTargetException) t).getCause() : t;
				}
				return result;
			}
		}
		
		private void onBefore(Object object, Method method, Object[] args){
			if (listeners == null) return;
			for (InvokeListener listener : listeners) {
				try {
					if (listener != null)
						listener.beforeExecute(object, method, args);
				} catch (Throwable e) {
					continue;
				}
			}
		}
		private void onAfter(Object object, Method method, Object[] args, Object retValue){
			if (listeners == null) return;
			for (InvokeListener listener : listeners) {
				try {
					if (listener != null)
						listener.afterExecute(object, method, args, retValue);
				} catch (Throwable e) {
					continue;
				}
			}
		}
		
		/**
		 * The first listener whose InvokeResult has a non-null value decides the return value; if
		 * instead its throwable is set, that is thrown from invoke. Results with neither set are
		 * skipped, so a listener cannot make the proxy return null in place of the exception.
		 */
		private Object onException(Object object, Method method, Object[] args, Throwable t) throws Throwable{
			if (listeners == null) return null;
			for (InvokeListener listener : listeners) {
				InvokeResult result = null;
				try {
					if (listener != null)
						result = listener.onException(object, method, args, t);
				} catch (Throwable e) {
					continue;
				}
				if (result != null)	{
					if (result.getValue() != null)
						return result.getValue();
					else if (result.getT() != null) {
						throw result.getT();
					}
				}
			}
			return null;
		}
	}
}
