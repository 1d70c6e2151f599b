package com.torrinex.rtp.cfg;

import com.torrinex.rtp.ServerConfInfo;
import com.torrinex.rtp.beans.ConfigInfo;
import com.torrinex.rtp.beans.ServerInfo;
import com.torrinex.rtp.beans.ServerInfoFactory;
import com.torrinex.rtp.rpc.RegisterCenterProxy;

import javax.resource.spi.work.Work;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unit of work that asks the register center for the settings of one server, named and addressed
 * by the constructor arguments, and merges the reply into the shared ConfigInfo held by
 * Environment. run() performs the query and hands a non-null reply to parseReplyMessage, which
 * appends a new ServerInfo when no server of that name is known and otherwise updates the existing
 * entry in place. Any failure, including configuration not yet loaded, is printed and not
 * rethrown; release() does nothing.
 */
public class ServerCfgRPCWork implements  Work {
	private static final Logger LOGGER = LoggerFactory.getLogger(ServerCfgRPCWork.class);
	
	 private String  serverName;
     private String  ip;
	
	public ServerCfgRPCWork(String serverName, String ip) {
		super();
		this.serverName = serverName;
		this.ip = ip;
	}

	@Override
	public void run() {
		try {
			ServerConfInfo  serverConf = RegisterCenterProxy.getInstance().queryServerConf(serverName, ip);
			if(serverConf != null){
				this.parseReplyMessage(serverConf);
			}
		} catch (Exception e) {
			// Exceptions from the query or the merge end here, so the caller of run() never sees a
			// failure.
			e.printStackTrace();
		}
	}

	@Override
	public void release() {
	}
	/**
	 * 解析 RC 返回的 服务器配置 信息
	 * 
	 * @param serverConf
	 * @throws Exception
	 */
	protected void parseReplyMessage(ServerConfInfo serverConf)  throws Exception
	{			
		ConfigInfo configInfo =Environment.getInstance().getConfigInfo();
		// Environment must have loaded its configuration before this work runs; otherwise this
		// throws and run() only prints the trace.
		if(configInfo==null)
			throw new NullPointerException("ConfigInfo is NULL!");
		
		if(null == serverConf) {
			LOGGER.error("The received ServerConf is NULL!");
		}
		else {
			// Matching uses the name in the reply, not the serverName passed to the constructor.
			ServerInfo local = configInfo.getServerInfo(serverConf.getName());
			if(local==null) {
				//不存在，新建
				configInfo.getServerList().add(
						ServerInfoFactory.getServerInfoWithCfgValues(serverConf.getName(), serverConf.getProtocol(), serverConf.getListenIP(), serverConf.getPort(), 
								serverConf.getIOthreadcount(), serverConf.getWorkerthreadcount(), serverConf.isState(), serverConf.getControlPort(),serverConf.getZkUrl() ));
			}
			else {
				//更新
				ServerInfo localServerInfo =configInfo.getServerInfo(serverConf.getName());
				if(null != localServerInfo) {
					// The existing ServerInfo object is changed in place, so holders of that
					// reference see the new values.
					ServerInfoFactory.updateServerInfo(localServerInfo,serverConf);
				}
				
			}
		}
	}
}
