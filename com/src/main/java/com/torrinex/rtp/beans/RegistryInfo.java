/*
 * Holds the settings a service provider uses to report its service information to the registry:
 * the reporting interval in seconds, topics, queues, the naming service address and two switches.
 * When the shared configuration has no registry entries, CommonCfgRPCWork builds one of these from
 * the remote common configuration. It sets only enable and interval and leaves every other field
 * at the default below.
 */
package com.torrinex.rtp.beans;

import com.torrinex.rtp.cfg.DefaultAttributesValue;

public class RegistryInfo {

	/**
	 * 服务提供者将服务信息向注册中心通报的间隔，单位为s
	 */
	private int interval = DefaultAttributesValue.DEFAULT_REGISTRY_INTERVAL;
	
	/**
	 * 广播服务信息的主题
	 */
	private String topic = "";
	
	/**
	 * 广播服务变更的主题
	 */
	private String responseTopic = "";
	
	/**
	 * 订阅服务的队列
	 */
	private String queue = "PROVIDER.REG";
	
	/**
	 * 订阅服务的返回队列
	 */
	private String responseQueue = "SERVER.REPLY";
	
	/**
	 * 命名服务地址
	 */
	private String addr = "";
	
	/**
	 * 边缘管控开关
	 */
	private boolean edge = true;
	
	/**
	 * CommonCfgRPCWork copies the remote registry switch into this field. When the switch is off,
	 * setInterval is never called, so interval keeps DEFAULT_REGISTRY_INTERVAL.
	 */
	private boolean enable = true;

	public int getInterval() {
		return interval;
	}

	/**
	 * The value is stored without any range check. CommonCfgRPCWork passes a long from the remote
	 * configuration cast to int.
	 */
	public void setInterval(int interval) {
		this.interval = interval;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getResponseTopic() {
		return responseTopic;
	}

	public void setResponseTopic(String responseTopic) {
		this.responseTopic = responseTopic;
	}

	public String getQueue() {
		return queue;
	}

	public void setQueue(String queue) {
		this.queue = queue;
	}

	public String getResponseQueue() {
		return responseQueue;
	}

	public void setResponseQueue(String responseQueue) {
		this.responseQueue = responseQueue;
	}
	
	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public boolean isEdge() {
		return edge;
	}

	public void setEdge(boolean edge) {
		this.edge = edge;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	@Override
	public String toString() {
		return "RegistryInfo [interval=" + interval + ", topic=" + topic + ", reponseTopic=" + responseTopic
				+ ", queue=" + queue + ", responseQueue=" + responseQueue + ", addr=" + addr + ", edge=" + edge + ", enable="
				+ enable + "]";
	}
	
}
