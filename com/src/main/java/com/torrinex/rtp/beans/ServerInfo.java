/*
 * Holds one server instance's settings as a mutable bean: name, protocol, listen address and port,
 * IO and worker thread counts, a state flag, a controller port and zkUrl. One constructor takes
 * every field except zkUrl, and the no-arg one fills in defaults. Setters change fields
 * afterwards. isSupportActiveStandby depends only on zkUrl, and toString prints all nine fields.
 */
package com.torrinex.rtp.beans;

import com.torrinex.rtp.cfg.DefaultAttributesValue;

import org.apache.commons.lang.StringUtils;

public class ServerInfo {

	private String name;
	private String protocol;		//网络协议，如TCP/IP、UDP/IP
	private String listenIp;
	private int port;
	/**
	 * Both thread counts are 0 after the no-arg constructor, and ServerInfoFactory turns any
	 * non-positive input into 0. Nothing here enforces a positive value.
	 */
	private int IOthreadcount;
	private int workerthreadcount;
	/**
	 * The no-arg constructor sets this to true, and ServerInfoFactory also maps a null state to
	 * true.
	 */
	private boolean state;
	private int controllerPort;
	private String zkUrl;
	
	/**
	 * True only when zkUrl is neither null nor empty. A blank string such as " " still counts as
	 * set.
	 */
	public  boolean isSupportActiveStandby()
	{
		return StringUtils.isNotEmpty(this.zkUrl);
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getProtocol() {
		return protocol;
	}
	
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	
	public String getListenIp() {
		return listenIp;
	}
	
	public void setListenIp(String listenIp) {
		this.listenIp = listenIp;
	}
	
	public int getPort() {
		return port;
	}
	
	public void setPort(int port) {
		this.port = port;
	}
	
	public int getIOthreadcount() {
		return IOthreadcount;
	}
	
	/**
	 * The parameter differs from the field only in its first letter's case, so the bare assignment
	 * below writes the field.
	 */
	public void setIOthreadcount(int iOthreadcount) {
		IOthreadcount = iOthreadcount;
	}
	
	public int getWorkerthreadcount() {
		return workerthreadcount;
	}
	
	public void setWorkerthreadcount(int workerthreadcount) {
		this.workerthreadcount = workerthreadcount;
	}
	
	public boolean isState() {
		return state;
	}
	
	public void setState(boolean state) {
		this.state = state;
	}
	
	public int getControllerPort() {
		return controllerPort;
	}
	
	public void setControllerPort(int controllerPort) {
		this.controllerPort = controllerPort;
	}
	
	public String getZkUrl() {
		return zkUrl;
	}

	public void setZkUrl(String zkUrl) {
		this.zkUrl = zkUrl;
	}

	/**
	 * This constructor leaves zkUrl null, so active-standby stays off until setZkUrl is called.
	 */
	public ServerInfo(String name, String protocol, String listenIp,
			int port, int iOthreadcount, int workerthreadcount, boolean state, int controllerPort) {
		super();
		this.name = name;
		this.protocol = protocol;
		this.listenIp = listenIp;
		this.port = port;
		IOthreadcount = iOthreadcount;
		this.workerthreadcount = workerthreadcount;
		this.state = state;
		this.controllerPort = controllerPort;
	}
	
	/**
	 * ServerInfoFactory repeats these defaults: port 7911, controller port 3511, protocol tcp,
	 * both thread counts 0, state true. Change both places together. zkUrl stays null.
	 */
	public ServerInfo()
	{
		// This is an empty string rather than null, so StringUtils.isEmpty checks treat it as
		// unset, and ServerInfoFactory.updateServerInfo can still fill it from serverCfg.
		this.listenIp = StringUtils.EMPTY;
		this.IOthreadcount = 0;
		this.name = "DefaultServer";
		this.port = DefaultAttributesValue.DEFAULT_SERVER_PORT;
		this.workerthreadcount = 0;
		this.state = true;
		this.protocol = "tcp";
		this.controllerPort = DefaultAttributesValue.DEFAULT_CONTAINER_CONTROL_PORT;
	}

	@Override
	public String toString() {
		// The label written for zkUrl keeps its field name, so a null zkUrl prints as
		// "zkUrl=null".
		return "ServerInfo [name=" + name + ", protocol=" + protocol
				+ ", listenIp=" + listenIp + ", port=" + port
				+ ", IOthreadcount=" + IOthreadcount + ", workerthreadcount="
				+ workerthreadcount + ", state=" + state + ", controllerPort="
				+ controllerPort + ", zkUrl=" +zkUrl+ "]";
	}

	

}
