/*
 * Builds ServerInfo objects either from fixed defaults or from individual configured values. A
 * blank string, a non-positive number or a null state is replaced by a default. A third method
 * fills only the empty or non-positive fields of an existing ServerInfo from a ServerConfInfo, so
 * values already present always win.
 */
package com.torrinex.rtp.beans;

import com.torrinex.rtp.ServerConfInfo;
import com.torrinex.rtp.cfg.DefaultAttributesValue;

import org.springframework.util.StringUtils;

/**
 * 服务实例信息工厂类
 */
public class ServerInfoFactory {

	/**
	 * Protocol and zkUrl are not set here and stay as ServerInfo constructs them. A value of 0 for
	 * the IO and worker thread counts is stored as is.
	 */
	public static ServerInfo getServerInfoWithDefaultValues() {

		ServerInfo serverInfo = new ServerInfo();

		serverInfo.setListenIp("");
		serverInfo.setIOthreadcount(0);
		serverInfo.setName("DefaultServer");
		serverInfo.setPort(DefaultAttributesValue.DEFAULT_SERVER_PORT);
		serverInfo.setWorkerthreadcount(0);
		serverInfo.setState(true);
		serverInfo.setControllerPort(DefaultAttributesValue.DEFAULT_CONTAINER_CONTROL_PORT);

		return serverInfo;
	}

	/**
	 * 通过配置文件获取服务配置信息
	 */
	public static ServerInfo getServerInfoWithCfgValues(String name, String protocol, String listenIp, int port,
			int iOthreadcount, int workerthreadcount, Boolean state, int controlPort,String zkUrl) {

		// Each parameter is checked on its own. For example, port 0 becomes DEFAULT_SERVER_PORT,
		// port 8080 stays 8080, an empty protocol becomes "tcp" and a null state becomes true.
		// Thread counts at or below 0 are stored as 0.
		ServerInfo serverInfo = new ServerInfo();

		if (StringUtils.isEmpty(listenIp))
			serverInfo.setListenIp("");
		else
			serverInfo.setListenIp(listenIp);

		if (iOthreadcount <= 0)
			serverInfo.setIOthreadcount(0);
		else
			serverInfo.setIOthreadcount(iOthreadcount);

		if (StringUtils.isEmpty(name))
			serverInfo.setName("DefaultServer");
		else
			serverInfo.setName(name);

		if (port <= 0)
			serverInfo.setPort(DefaultAttributesValue.DEFAULT_SERVER_PORT);
		else
			serverInfo.setPort(port);

		if (workerthreadcount <= 0)
			serverInfo.setWorkerthreadcount(0);
		else
			serverInfo.setWorkerthreadcount(workerthreadcount);

		if (StringUtils.isEmpty(protocol))
			serverInfo.setProtocol("tcp");
		else
			serverInfo.setProtocol(protocol);

		if (null == state)
			serverInfo.setState(true);
		else
			serverInfo.setState(state);

		if (controlPort <= 0)
			serverInfo.setControllerPort(DefaultAttributesValue.DEFAULT_CONTAINER_CONTROL_PORT);
		else
			serverInfo.setControllerPort(controlPort);
		
		// zkUrl is copied unchecked, so a null or empty URL passes straight through.
		// updateServerInfo can fill it in later.
		serverInfo.setZkUrl(zkUrl);

		return serverInfo;
	}

	/**
	 * Copies a field from serverCfg only when that field in serverInfo is still empty (or at most
	 * 0) and serverCfg holds a usable value. For example, port 0 with a configured 8080 becomes
	 * 8080, while port 9000 stays 9000. A name or protocol set by getServerInfoWithCfgValues is
	 * never blank, so this method never replaces them.
	 */
	public static void updateServerInfo(ServerInfo serverInfo, ServerConfInfo serverCfg) {

		if (StringUtils.isEmpty(serverInfo.getName()) && !StringUtils.isEmpty(serverCfg.getName()))
			serverInfo.setName(serverCfg.getName());

		if (serverInfo.getPort() <= 0 && serverCfg.getPort() > 0)
			serverInfo.setPort(serverCfg.getPort());
		
		if (StringUtils.isEmpty(serverInfo.getListenIp()) && !StringUtils.isEmpty(serverCfg.getListenIP()))
			serverInfo.setListenIp(serverCfg.getListenIP());
		
		if (serverInfo.getIOthreadcount() <= 0 && serverCfg.getIOthreadcount() > 0)
			serverInfo.setIOthreadcount(serverCfg.getIOthreadcount());
		
		if (serverInfo.getWorkerthreadcount() <= 0 && serverCfg.getWorkerthreadcount() > 0)
			serverInfo.setWorkerthreadcount(serverCfg.getWorkerthreadcount());
		
		if (StringUtils.isEmpty(serverInfo.getProtocol()) && !StringUtils.isEmpty(serverCfg.getProtocol()))
			serverInfo.setProtocol(serverCfg.getProtocol());
		
		if (serverInfo.getControllerPort() <= 0 && serverCfg.getControlPort() > 0)
			serverInfo.setControllerPort(serverCfg.getControlPort());
		
		// Unlike the other fields, the configured zkUrl is copied without checking it, so an empty
		// value in serverInfo can be replaced by null or an empty string.
		if (StringUtils.isEmpty(serverInfo.getZkUrl()))
			serverInfo.setZkUrl(serverCfg.getZkUrl());

	}

}
