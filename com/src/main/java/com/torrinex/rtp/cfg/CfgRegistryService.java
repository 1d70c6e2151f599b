/*
 * Downloads the common configuration and the configuration for one server from the configuration
 * centre. Each download is wrapped in a single Work item and run through
 * WorkManager.syncDoSerialWork with a 5-second limit. The class is an eagerly created singleton
 * reached through getInstance.
 */
package com.torrinex.rtp.cfg;

import com.torrinex.rtp.work.WorkManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.resource.spi.work.Work;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置中心
 */
public class CfgRegistryService {
	
	/**
	 * Created when the class loads, so every call to getInstance returns this same object.
	 */
	private static CfgRegistryService instance = new CfgRegistryService();

	private static final Logger LOGGER = LoggerFactory.getLogger(CfgRegistryService.class);
	
	/**
	 * Passed with TimeUnit.SECONDS, so the whole work list gets 5 seconds.
	 */
	private static final long ALL_WORKS_TIMEOUT = 5L;
	private static final String CONNECTION_NAME = "CONF";

	public static CfgRegistryService getInstance() {
		return instance;
	}

	/**
	 * 获取配置中心的共有配置信息
	 */
	public void getCommonCfg() {
		
		// The boolean result is thrown away. A failed or timed-out download shows only in the
		// error log.
		doConfDownloadWork();

	}

	/**
	 * 执行配置下载工作
	 */
	private boolean doConfDownloadWork() {
		
		List<Work> workList = new ArrayList<Work>();
		String localIp = Environment.getInstance().getLocalIp();
		Work work = new CommonCfgRPCWork(localIp);
		workList.add(work);
		
		try {
			// Any exception from scheduling or waiting is logged and turned into false. It is not
			// thrown to the caller.
			return WorkManager.getInstance().syncDoSerialWork(workList, ALL_WORKS_TIMEOUT, TimeUnit.SECONDS);
		} catch (Exception e) {
			LOGGER.error("execute common configuration download work error.", e);
			return false;
		}
		
	}
	
	/**
	 * 向配置中心获取配置信息
	 */
	public void getServerCfg(String serverName) {
		
		doServerConfDownloadWork(serverName);

	}

	/**
	 * 执行配置下载工作
	 */
	private boolean doServerConfDownloadWork(String serverName) {
		
		List<Work> workList = new ArrayList<Work>();
		String localIp = Environment.getInstance().getLocalIp();
		// Like the common download, but the request also carries the server name along with the
		// local IP.
		Work work = new ServerCfgRPCWork(serverName,localIp);
		workList.add(work);
		
		try {
			return WorkManager.getInstance().syncDoSerialWork(workList, ALL_WORKS_TIMEOUT, TimeUnit.SECONDS);
		} catch (Exception e) {
			LOGGER.error("execute server configuration download work error.", e);
			return false;
		}
		
	}

}
