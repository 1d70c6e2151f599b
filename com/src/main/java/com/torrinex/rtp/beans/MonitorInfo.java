/*
 * Mutable holder for service statistics reporting settings, with one getter and one setter per
 * field and no validation; ConfigInfo keeps a list of these and getMonitor returns only its first
 * entry.
 */
package com.torrinex.rtp.beans;

import com.torrinex.rtp.cfg.DefaultAttributesValue;

/**
 * Service statistics report settings. Defaults are interval 5, queue "SERVICE.STATISTIC", empty
 * topics and address, and enabled.
 */
public class MonitorInfo
{
	/**
	 * The interval starts at DefaultAttributesValue.DEFAULT_MONITOR_INTERVAL, read when the object
	 * is built.
	 */
	public int getInterval()
	{
		return interval;
	}

	/**
	 * Any int is stored as given; zero or a negative value is not rejected here.
	 */
	public void setInterval(int interval)
	{
		this.interval = interval;
	}

	public String getTopic()
	{
		return topic;
	}

	public void setTopic(String topic)
	{
		this.topic = topic;
	}

	public String getResponseTopic()
	{
		return responseTopic;
	}

	public void setResponseTopic(String responseTopic)
	{
		this.responseTopic = responseTopic;
	}

	public String getQueue()
	{
		return queue;
	}

	/**
	 * Overwrites the "SERVICE.STATISTIC" default; passing null leaves the queue null rather than
	 * restoring that default.
	 */
	public void setQueue(String queue)
	{
		this.queue = queue;
	}

	public String getResponseQueue()
	{
		return responseQueue;
	}

	public void setResponseQueue(String responseQueue)
	{
		this.responseQueue = responseQueue;
	}

	public String getAddr()
	{
		return addr;
	}

	/**
	 * A null address replaces the empty-string default as is, and toString then prints it as null.
	 */
	public void setAddr(String addr)
	{
		this.addr = addr;
	}

	public boolean isEdge()
	{
		return edge;
	}

	public void setEdge(boolean edge)
	{
		this.edge = edge;
	}

	public boolean isEnable()
	{
		return enable;
	}

	/**
	 * Enabled by default, so a MonitorInfo built without calling this stays on.
	 */
	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}

	// 上报周期
	private int interval = DefaultAttributesValue.DEFAULT_MONITOR_INTERVAL;

	// 上报服务
	private String topic = "";

	// 返回结果服务
	private String responseTopic = "";

	// 上报消息
	private String queue = "SERVICE.STATISTIC";

	// 返回结果消息
	private String responseQueue = "";

	// 组播地址
	private String addr = "";

	// 是否和某个组标身份
	private boolean edge = false;

	// 是否使能该功能
	private boolean enable = true;

	@Override
	public String toString()
	{
		// Lists every field, so a new field must be added here as well.
		return "MonitorInfo [interval=" + interval + ", topic=" + topic
				+ ", reponseTopic=" + responseTopic + ", queue=" + queue
				+ ", responseQueue=" + responseQueue + ", addr=" + addr
				+ ", edge=" + edge + ", enable=" + enable + "]";
	}

}
