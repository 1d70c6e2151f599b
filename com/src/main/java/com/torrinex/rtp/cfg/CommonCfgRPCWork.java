/*
 * A Work item that asks the register centre for the common configuration of one IP. It fills in
 * the sections of the process-wide ConfigInfo that are still empty: registry, monitor, heartbeat,
 * client monitor, client heartbeat and client retry. For each section, a missing remote entry
 * means enabled with the default interval or count. A disabled entry sets only the switch, and an
 * enabled one also copies its value. Sections already present in ConfigInfo are left untouched.
 */
package com.torrinex.rtp.cfg;

import com.torrinex.rtp.CommonConfInfo;
import com.torrinex.rtp.ReconnConfInfo;
import com.torrinex.rtp.TimerTaskConfInfo;
import com.torrinex.rtp.beans.ClientRetry;
import com.torrinex.rtp.beans.ConfigInfo;
import com.torrinex.rtp.beans.HeartBeat;
import com.torrinex.rtp.beans.HeartBeatClient;
import com.torrinex.rtp.beans.MonitorClient;
import com.torrinex.rtp.beans.MonitorInfo;
import com.torrinex.rtp.beans.RegistryInfo;
import com.torrinex.rtp.rpc.RegisterCenterProxy;

import java.util.ArrayList;
import java.util.List;

import javax.resource.spi.work.Work;

import org.springframework.util.CollectionUtils;

/**
 * 获得共有配置信息的RPC Work
 */
public class CommonCfgRPCWork implements Work {

	/**
	 * The local IP passed to queryCommonConf as the key for the lookup.
	 */
	private String ip;

	public CommonCfgRPCWork(String ip) {
		this.ip = ip;
	}

	@Override
	public void run() {
		try {
			CommonConfInfo commonconf = RegisterCenterProxy.getInstance().queryCommonConf(ip);
			// A null reply leaves ConfigInfo exactly as it was.
			if (commonconf != null) {
				parseReplyMessage(commonconf);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void release() {
	}

	/**
	 * 配置参数解析
	 */
	protected void parseReplyMessage(CommonConfInfo commonConf) {
		// Changes the shared ConfigInfo in place. Each block runs only when its section is empty,
		// so local settings always take priority over remote ones.
		ConfigInfo configInfo = Environment.getInstance().getConfigInfo();

		// 注册配置
		if (CollectionUtils.isEmpty(configInfo.getRegistryList())) {
			List<RegistryInfo> registryList = new ArrayList<RegistryInfo>();
			RegistryInfo registryInfo = new RegistryInfo();
			TimerTaskConfInfo registry = commonConf.getRegistry();
			// No remote registry entry means it is enabled and uses DEFAULT_REGISTRY_INTERVAL.
			if (null == registry) {
				registryInfo.setEnable(true);
				registryInfo.setInterval(DefaultAttributesValue.DEFAULT_REGISTRY_INTERVAL);
			} else {
				registryInfo.setEnable(registry.isEnable());
				if (registry.isEnable()) {
					// The long interval is cast to int. Values outside the int range wrap; for
					// example, 4294967306 becomes 10.
					registryInfo.setInterval((int) registry.getInterval());
				}
			}
			
			registryList.add(registryInfo);

			// 设置注册配置信息
			configInfo.setRegistryList(registryList);
		}

		// 统计配置
		if (CollectionUtils.isEmpty(configInfo.getMonitorList())) {
			List<MonitorInfo> monitorList = new ArrayList<MonitorInfo>();
			MonitorInfo monitorInfo = new MonitorInfo();
			TimerTaskConfInfo monitor = commonConf.getStatistic();
			// Same rule as the registry block. When the remote monitor entry is disabled, interval
			// stays whatever MonitorInfo starts with.
			if (null == monitor) {
				monitorInfo.setEnable(true);
				monitorInfo.setInterval(DefaultAttributesValue.DEFAULT_MONITOR_INTERVAL);
			} else {
				monitorInfo.setEnable(monitor.isEnable());
				if (monitor.isEnable()) {
					monitorInfo.setInterval((int) monitor.getInterval());
				}
			}
			
			monitorList.add(monitorInfo);
			// 设置统计配置信息
			configInfo.setMonitorList(monitorList);
		}

		// 心跳配置
		if (CollectionUtils.isEmpty(configInfo.getHeartBeatList())) {
			List<HeartBeat> heartBeatList = new ArrayList<HeartBeat>();
			HeartBeat heartBeat = new HeartBeat();
			TimerTaskConfInfo hb = commonConf.getHeartbeat();
			// Missing heartbeat settings default to enabled with DEFAULT_HEARTBEAT_INTERVAL. A
			// disabled entry leaves HeartBeat's own interval unchanged.
			if (null == hb) {
				heartBeat.setEnable(true);
				heartBeat.setInterval(DefaultAttributesValue.DEFAULT_HEARTBEAT_INTERVAL);
			} else {
				heartBeat.setEnable(hb.isEnable());
				if (hb.isEnable()) {
					heartBeat.setInterval((int) hb.getInterval());
				}
			}
			
			heartBeatList.add(heartBeat);
			// 设置心跳配置信息
			configInfo.setHeartBeatList(heartBeatList);
		}
		
		// 客户端统计配置
		if (CollectionUtils.isEmpty(configInfo.getMonitorClientList())) {
			List<MonitorClient> monitorClientList = new ArrayList<MonitorClient>();
			MonitorClient monitorClient = new MonitorClient();
			TimerTaskConfInfo statisticClient = commonConf.getClientStatistic();
			// This client-side monitor block is separate from the server monitor block above and
			// uses DEFAULT_MONITOR_CLIENT_INTERVAL when no remote entry exists.
			if (null == statisticClient) {
				monitorClient.setEnable(true);
				monitorClient.setInterval(DefaultAttributesValue.DEFAULT_MONITOR_CLIENT_INTERVAL);
			} else {
				monitorClient.setEnable(statisticClient.isEnable());
				if (statisticClient.isEnable()) {
					monitorClient.setInterval((int) statisticClient.getInterval());
				}
			}
			
			monitorClientList.add(monitorClient);
			// 设置客户端统计配置信息
			configInfo.setMonitorClientList(monitorClientList);
		}
		
		// 客户端心跳配置
		if (CollectionUtils.isEmpty(configInfo.getHeartBeatClientList())) {
			List<HeartBeatClient> heartBeatClientList = new ArrayList<HeartBeatClient>();
			HeartBeatClient heartBeatClient = new HeartBeatClient();
			TimerTaskConfInfo heartBeatClientConfInfo = commonConf.getClientHeartbeat();
			// Same pattern again, with DEFAULT_HEARTBEAT_CLIENT_INTERVAL as the fallback.
			if (null == heartBeatClientConfInfo) {
				heartBeatClient.setEnable(true);
				heartBeatClient.setInterval(DefaultAttributesValue.DEFAULT_HEARTBEAT_CLIENT_INTERVAL);
			} else {
				heartBeatClient.setEnable(heartBeatClientConfInfo.isEnable());
				if (heartBeatClientConfInfo.isEnable()) {
					heartBeatClient.setInterval((int) heartBeatClientConfInfo.getInterval());
				}
			}
			
			heartBeatClientList.add(heartBeatClient);
			// 设置客户端心跳配置信息
			configInfo.setHeartBeatClientList(heartBeatClientList);
		}
		
		// 客户端重连配置
		if (configInfo.getClientRetry() == null) {
			ClientRetry clientRetry = new ClientRetry();
			ReconnConfInfo reconnInfo = commonConf.getReconnection();
			if (null == reconnInfo) {
				clientRetry.setEnable(true);
				clientRetry.setCount(DefaultAttributesValue.DEFAULT_CLIENT_RETRY_COUNT);
			} else {
				clientRetry.setEnable(reconnInfo.isEnable());
				if (reconnInfo.isEnable()) {
					// The count is copied without any cast. When reconnection is disabled, the
					// count keeps the default from ClientRetry.
					clientRetry.setCount(reconnInfo.getCount());
				}
			}
			
			// 设置客户端重连配置信息
			configInfo.setClientRetry(clientRetry);
		}
	}
}
