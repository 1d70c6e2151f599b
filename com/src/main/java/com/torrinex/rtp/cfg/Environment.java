/*
 * Holds the process-wide configuration parsed from an XML file, reached through one eagerly
 * created instance. The no-argument init() takes the path from the rtp_config_path system
 * property, or classpath:config.xml when it is unset, and passes it to init(String), which parses
 * it with XMLParser. validateConf() then flags the configuration when any of five registry,
 * monitor or heartbeat lists is empty, and in that case, if the center is enabled, common settings
 * are requested from CfgRegistryService. Other classes read the result through getConfigInfo(),
 * and getLocalIp() falls back from the configured IP to a detected one to 127.0.0.1.
 */
package com.torrinex.rtp.cfg;

import com.torrinex.rtp.beans.ConfigInfo;
import com.torrinex.rtp.beans.LocalInfo;
import com.torrinex.rtp.utils.InetUtils;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * 配置文件信息管理
 *
 */
public final class Environment {
	
	// set before the logger is created so the logging config can use it
	static {
		RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
		if(rt!=null)
		{
			// The whole runtime name is stored unsplit; ClientManager splits the same name at '@'
			// to get a numeric pid.
			String pid = rt.getName();
			System.setProperty("PID4LOGGER", pid); 
		}
	}
		
	private final static Logger LOGGER = LoggerFactory.getLogger(Environment.class);
	
	private static final String DEFAULT_CONFIG_FILE_PATH="classpath:config.xml";
	
	private static final String ENV_RTP_CONFIG_PATH = "rtp_config_path";
	
	/**
	 * 配置文件信息
	 */
	private ConfigInfo configInfo =null;	
	
	/**
	 * Built at class load, but configInfo stays null until init or setConfigInfo runs, so callers
	 * of getConfigInfo() must allow for null.
	 */
	private static Environment instance=new Environment();
	/**
	 * Only validateConf sets this, and nothing resets it to false, so once set it stays true
	 * through later init calls.
	 */
	private boolean isCenterConf=false;

	/**
	 * A null or empty path only logs and keeps the previous configInfo, while a parse that returns
	 * null replaces any earlier configuration with null.
	 */
	public void init(String cfgFilePath) throws Exception{
		
		if(StringUtils.isEmpty(cfgFilePath)){
			LOGGER.error("config file path is null. ");
			return;
		}else{
			//读取配置文件
			configInfo = XMLParser.getConfigInfosFromXMLFile(cfgFilePath);
			LOGGER.info("load configuration file from path {}. ", cfgFilePath);
			
			if(configInfo==null){
				LOGGER.error("can't load configuration file from path {}.", cfgFilePath);
			}else{ 
				validateConf();
				// Common settings are fetched only when the file left at least one list empty and
				// the file itself enables the center.
				if(isCenterConf&&configInfo.isCenterEnable()) {
					CfgRegistryService.getInstance().getCommonCfg();
				}
			}
		}	
		
	}
	/**
	 * The first empty list found sets the flag and ends the checks; CollectionUtils.isEmpty counts
	 * a null list as empty too.
	 */
	private void validateConf() {
		
		if(CollectionUtils.isEmpty(configInfo.getRegistryList())){
			this.isCenterConf =true;
		}else if(CollectionUtils.isEmpty(configInfo.getMonitorList())){
			this.isCenterConf =true;
		}else if(CollectionUtils.isEmpty(configInfo.getHeartBeatList())){
			this.isCenterConf =true;
		}else if(CollectionUtils.isEmpty(configInfo.getHeartBeatClientList())){
			this.isCenterConf =true;
		}else if(CollectionUtils.isEmpty(configInfo.getMonitorClientList())){
			this.isCenterConf =true;
		}	
		
	}

	public void init()  throws Exception
	{
		// For example, starting with -Drtp_config_path=/etc/rtp/config.xml loads that file instead
		// of the classpath default.
		String config_path=System.getProperty(ENV_RTP_CONFIG_PATH, DEFAULT_CONFIG_FILE_PATH);
		init(config_path);
	}
	
	/**
	 * 获取 本地 IP 
	 * @return
	 */
	public String getLocalIp(){ 
		// Without a loaded configuration the address is detected, as when localInfo is absent.
		LocalInfo localInfo = getConfigInfo() == null ? null : getConfigInfo().getLocalInfo();
		// An empty configured IP string is handled like a missing one and triggers detection.
		if (localInfo == null || StringUtils.isEmpty(getConfigInfo().getLocalInfo().getIp())) {
			try {
				return InetUtils.getLocalHostIp();
			} catch (Exception e) {   
				/**
				 * 默认获取 127.0.0.1
				 */
				return DefaultAttributesValue.DEFAULT_CLIENT_IP;
			}
		} else {
			return getConfigInfo().getLocalInfo().getIp();
		}	
	}

	/**
	 * 对外方法,通过此方法获取实例
	 * 
	 * @return
	 */
	public static Environment getInstance()
	{		
		return instance;		
	}
	public ConfigInfo getConfigInfo()
	{
		return configInfo;
	}
	
	public synchronized void setConfigInfo(ConfigInfo configInfo) {
		this.configInfo = configInfo;
	}
}
