package com.torrinex.rtp.server;

/**
 * <pre>
 * 功能 : lifecycle监听器
 * </pre>
 */
public interface LifecycleListener {

	/**
	 * <pre>
	 * 功能 : 接受某个服务状态改变的通知
	 * </pre>
	 * 
	 * @param event
	 *         封装某个服务的状态改变
	 */
	void invokeLifeEvent(LifecycleEvent event);
}
