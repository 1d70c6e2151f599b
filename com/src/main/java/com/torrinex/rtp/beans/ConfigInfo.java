/*
 * Holds the parsed client configuration as a list for each kind of entry, plus a few single
 * settings. Several getters take the first entry of a list as the active one, and two look entries
 * up by name. Lists are held as given and may be null until they are set.
 */
package com.torrinex.rtp.beans;

import java.util.List;

/**
 * 客户端配置信息对应类, 同时也是上层应用使用的信息类
 */
public class ConfigInfo
{

	private List<ServerInfo> serverList;

	private List<CenterInfo> centerList;

	private List<ClientInfo> clientList;

	private List<RegistryInfo> registryList; // 注册机制

	private List<MonitorInfo> monitorList; // 监控机制

	private List<HeartBeat> heartBeatList;

	private List<RegistryClient> registryClientList; // 注册机制

	private List<MonitorClient> monitorClientList; // 监控机制

	private List<HeartBeatClient> heartBeatClientList;

	private List<FilterInfo> filterInfoList;

	private List<ContainerInfo> containerInfoList;

	/**
	 * The center is enabled by default, while clientRetry and localInfo stay null until they are
	 * set.
	 */
	private boolean isCenterEnable = true;

	private ClientRetry clientRetry = null;

	private LocalInfo localInfo;

	public List<ServerInfo> getServerList()
	{
		return serverList;
	}

	/**
	 * 获取缺省Server对应的Name
	 */
	public String getDefaultServerName() {
		// With a null or empty server list the name "DefaultServer" is returned; otherwise it is
		// the name of the first entry, for example "A" for the list [A, B].
		if(serverList != null && serverList.size() > 0) {
			return serverList.get(0).getName();
		}
		return "DefaultServer";
	}

	public void setServerList(List<ServerInfo> serverList)
	{
		this.serverList = serverList;
	}

	public ServerInfo getServerInfo(String serverName)
	{
		// A linear scan that returns the first entry whose name equals serverName exactly, or null
		// if none does. serverList must be set before this is called, and every entry needs a
		// non-null name.
		for (ServerInfo info : serverList)
		{
			if (info.getName().equals(serverName))
			{
				return info;
			}
		}
		return null;
	}

	// center Infos
	public List<CenterInfo> getCenterList()
	{
		return this.centerList;
	}

	public void setCenterList(List<CenterInfo> centerList)
	{
		this.centerList = centerList;
	}

	// client info
	public List<ClientInfo> getClientList()
	{
		return this.clientList;
	}

	public void setClientList(List<ClientInfo> clientList)
	{
		this.clientList = clientList;
	}

	// registry info
	public List<RegistryInfo> getRegistryList()
	{
		return this.registryList;
	}

	public void setRegistryList(List<RegistryInfo> registryList)
	{
		this.registryList = registryList;
	}

	// monitor info
	public List<MonitorInfo> getMonitorList()
	{
		return this.monitorList;
	}

	public MonitorInfo getMonitor()
	{
		// Only the first monitor entry is used; it is null when the list is null or empty.
		return selectFirstElement(monitorList);
	}

	public void setMonitorList(List<MonitorInfo> monitorList)
	{
		this.monitorList = monitorList;
	}

	public List<HeartBeat> getHeartBeatList()
	{
		return this.heartBeatList;
	}

	public HeartBeat getHeartBeat()
	{
		return selectFirstElement(heartBeatList);
	}

	public void setHeartBeatList(List<HeartBeat> heartBeatList)
	{
		this.heartBeatList = heartBeatList;
	}

	public List<HeartBeatClient> getHeartBeatClientList()
	{
		return this.heartBeatClientList;
	}

	public HeartBeatClient getHeartBeatClient()
	{
		return selectFirstElement(heartBeatClientList);
	}

	public void setHeartBeatClientList(List<HeartBeatClient> heartBeatClientList)
	{
		this.heartBeatClientList = heartBeatClientList;
	}

	// registry client info
	public List<RegistryClient> getRegistryClientList()
	{
		return this.registryClientList;
	}

	public void setRegistryClientList(List<RegistryClient> registryClientList)
	{
		this.registryClientList = registryClientList;
	}

	// monitor client info
	public List<MonitorClient> getMonitorClientList()
	{
		return this.monitorClientList;
	}

	public MonitorClient getMonitorClient()
	{
		return selectFirstElement(monitorClientList);
	}

	public void setMonitorClientList(List<MonitorClient> monitorClientList)
	{
		this.monitorClientList = monitorClientList;
	}

	/**
	 * Returns element 0, or null for a null or empty list; later entries are ignored, so [a, b]
	 * gives a.
	 */
	private <T> T selectFirstElement(List<T> elements)
	{
		if (elements != null)
		{
			if (false == elements.isEmpty())
			{
				return elements.get(0);
			}
		}
		return null;
	}

	public List<FilterInfo> getFilterInfoList()
	{
		return filterInfoList;
	}

	public void setFilterInfoList(List<FilterInfo> filterInfoList)
	{
		this.filterInfoList = filterInfoList;
	}

	public FilterInfo getFilterInfo(String name)
	{
		// Same first-match lookup as getServerInfo; filterInfoList must not be null, and each
		// filter needs a name.
		for (FilterInfo info : filterInfoList)
		{
			if (info.getName().equals(name))
			{
				return info;
			}
		}
		return null;
	}

	public ClientRetry getClientRetry()
	{
		return clientRetry;
	}

	public void setClientRetry(ClientRetry clientRetry)
	{
		this.clientRetry = clientRetry;
	}

	public LocalInfo getLocalInfo()
	{
		return localInfo;
	}

	public void setLocalInfo(LocalInfo localInfo)
	{
		this.localInfo = localInfo;
	}

	public boolean isCenterEnable()
	{
		return isCenterEnable;
	}

	public void setCenterEnable(boolean isCenterEnable)
	{
		this.isCenterEnable = isCenterEnable;
	}

	public List<ContainerInfo> getContainerInfoList()
	{
		return containerInfoList;
	}

	public void setContainerInfoList(List<ContainerInfo> containerInfoList)
	{
		this.containerInfoList = containerInfoList;
	}

	@Override
	public String toString()
	{
		// Prints every field, including the nested lists through their own toString.
		return "ConfigInfo [serverList=" + serverList + ", centerList="
				+ centerList + ", clientList=" + clientList + ", registryList="
				+ registryList + ", monitorList=" + monitorList
				+ ", heartBeatList=" + heartBeatList + ", registryClientList="
				+ registryClientList + ", monitorClientList="
				+ monitorClientList + ", heartBeatClientList="
				+ heartBeatClientList + ", filterInfoList=" + filterInfoList
				+ ", containerInfoList=" + containerInfoList
				+ ", isCenterEnable=" + isCenterEnable + ", clientRetry="
				+ clientRetry + ", localInfo=" + localInfo + "]";
	}
}
