/*
 * Holds the settings a registry client uses to reach the naming service: how often it polls
 * (seconds), the topics and queues it uses for subscribing and receiving replies, the naming
 * service address, and two switches. Every field has a default, and plain getters and setters read
 * and change it. One static list of service names is shared by the whole process, not held per
 * instance.
 */
package com.torrinex.rtp.beans;

import com.torrinex.rtp.cfg.DefaultAttributesValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RegistryClient {

	/**
	 * A static, public, synchronized list, so every instance and caller shares the same contents.
	 * Single add, remove and get calls are synchronized, but iterating over it still needs a
	 * synchronized block on the list itself.
	 */
	public static List<String>	synchServiceList = Collections.synchronizedList(new ArrayList<String>());
	
	/**
	 * 客户端轮询服务间隔，单位为s
	 */
	private int interval = DefaultAttributesValue.DEFAULT_REGISTRY_CLIENT_INTERVAL;
	
	/**
	 * 广播服务信息的主题
	 */
	private String topic = "";
	
	/**
	 * 广播服务变更的主题
	 */
	private String responseTopic = "SERVICE.CHANGE";
	
	/**
	 * 订阅服务的队列
	 */
	private String queue = "CLIENT.SUB";
	
	/**
	 * 订阅服务的返回队列
	 */
	private String responseQueue = "CLIENT.REPLY";
	
	/**
	 * 命名服务地址
	 */
	private String addr = "";
	
	/**
	 * 边缘管控开关
	 */
	private boolean edge = true;
	
	/**
	 * Starts as true, like edge. Nothing here reads either switch; code outside this class decides
	 * what they turn on.
	 */
	private boolean enable = true;


	public int getInterval() {
		return interval;
	}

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
		// The text begins with the label "RegistryInfo", so log lines from this class and from
		// RegistryInfo look alike and are told apart only by their field values.
		return "RegistryInfo [interval=" + interval + ", topic=" + topic + ", reponseTopic=" + responseTopic
				+ ", queue=" + queue + ", responseQueue=" + responseQueue + ", addr=" + addr + ", edge=" + edge + ", enable="
				+ enable + "]";
	}
}
