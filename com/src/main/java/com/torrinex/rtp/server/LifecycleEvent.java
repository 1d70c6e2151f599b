package com.torrinex.rtp.server;

/**
 * <pre>
 * 功能 : 服务状态改变事件, type is Lifecycle.STARTED or Lifecycle.STOPED
 * </pre>
 */
public class LifecycleEvent {

	private final String type;

	private final Object data;

	public LifecycleEvent(String type, Object data) {
		this.type = type;
		this.data = data;
	}

	public String getType() {
		return type;
	}

	public Object getData() {
		return data;
	}
}
