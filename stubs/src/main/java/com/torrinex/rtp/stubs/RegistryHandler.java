// Stand-in for the registry center (another program, not part of this project).
package com.torrinex.rtp.stubs;

import com.torrinex.rtp.Address;
import com.torrinex.rtp.CommonConfInfo;
import com.torrinex.rtp.ContainerInfo;
import com.torrinex.rtp.EnumRegisterResult;
import com.torrinex.rtp.ProviderInfo;
import com.torrinex.rtp.ReconnConfInfo;
import com.torrinex.rtp.RegisterInfo;
import com.torrinex.rtp.RegisterResult;
import com.torrinex.rtp.RegisterService;
import com.torrinex.rtp.ServerConfInfo;
import com.torrinex.rtp.ServiceInfo;
import com.torrinex.rtp.ServiceQuery;
import com.torrinex.rtp.SubscribeInfo;
import com.torrinex.rtp.SubscribeResult;
import com.torrinex.rtp.TimerTaskConfInfo;
import com.torrinex.rtp.UpdateInfo;
import com.torrinex.rtp.jms.beans.InstanceStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang.StringUtils;
import org.apache.thrift.async.AsyncMethodCallback;
import org.apache.thrift.async.AsyncPushMethodCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the registry center (not the real center): keeps registered providers in memory,
 * answers subscriptions from them and the configuration queries from its settings, answers ping
 * with the heartbeat listener's address, and pushes an ADD UpdateInfo to every client that sent
 * pushInit when a provider registers.
 */
public class RegistryHandler implements RegisterService.AsyncIface, RegisterService.AsyncPushHandler {
	private static final Logger LOGGER = LoggerFactory.getLogger(RegistryHandler.class);

	/** Operation.ADD */
	private static final int ADD = 1;

	private final Properties settings;
	private final Address heartBeatAddress;
	/** serviceId -> address -> provider */
	private final Map<String, Map<String, ProviderInfo>> providers = new ConcurrentHashMap<String, Map<String, ProviderInfo>>();
	private final List<AsyncPushMethodCallback<List<UpdateInfo>>> pushers = new CopyOnWriteArrayList<AsyncPushMethodCallback<List<UpdateInfo>>>();

	public RegistryHandler(Properties settings, Address heartBeatAddress) {
		this.settings = settings;
		this.heartBeatAddress = heartBeatAddress;
	}

	/**
	 * A provider without address, status or weight (empty, 0) gets the registration's address,
	 * status Normal and the weight of setting provider.weight.
	 */
	@Override
	public void registerProviders(RegisterInfo registerInfo, AsyncMethodCallback<RegisterResult> resultHandler) {
		List<ProviderInfo> registered = new ArrayList<ProviderInfo>();
		List<UpdateInfo> added = new ArrayList<UpdateInfo>();
		for (ProviderInfo provider : registerInfo.getProviderInfos()) {
			provider = new ProviderInfo(provider);
			if (StringUtils.isEmpty(provider.getAddress())) {
				provider.setAddress(registerInfo.getAddress());
			}
			if (provider.getStatus() == 0) {
				provider.setStatus((byte) InstanceStatus.Normal.getValue());
			}
			if (provider.getWeight() <= 0) {
				provider.setWeight(intSetting("provider.weight"));
			}
			provider.setRegisterResult(EnumRegisterResult.RegisterResultSuccess);
			Map<String, ProviderInfo> byAddress = providers.computeIfAbsent(provider.getServiceId(),
					serviceId -> new ConcurrentHashMap<String, ProviderInfo>());
			if (byAddress.put(provider.getAddress(), provider) == null) {
				added.add(new UpdateInfo(provider.getAddress(), provider.getServiceId(), ADD, provider.getStatus(), provider.getWeight()));
			}
			registered.add(provider);
		}
		LOGGER.info("registered {}", registered);
		answer(resultHandler, new RegisterResult(registered));
		if (!added.isEmpty()) {
			push(added);
		}
	}

	private void push(List<UpdateInfo> updates) {
		for (AsyncPushMethodCallback<List<UpdateInfo>> pusher : pushers) {
			try {
				pusher.onComplete(updates);
			} catch (Exception e) {
				// the client's connection is gone
				pushers.remove(pusher);
			}
		}
		LOGGER.info("pushed {} to {} client(s)", updates, pushers.size());
	}

	@Override
	public void pushUpdateInfo(AsyncPushMethodCallback<List<UpdateInfo>> resultHandler) {
		pushers.add(resultHandler);
		LOGGER.info("pushInit: {} client connection(s) get pushes", pushers.size());
	}

	@Override
	public void subProviders(SubscribeInfo subscribeInfo, AsyncMethodCallback<SubscribeResult> resultHandler) {
		List<ServiceInfo> infos = new ArrayList<ServiceInfo>();
		for (ServiceQuery query : subscribeInfo.getServiceIds()) {
			Map<String, ProviderInfo> byAddress = providers.get(query.getServiceId());
			List<ProviderInfo> list = byAddress == null ? new ArrayList<ProviderInfo>() : new ArrayList<ProviderInfo>(byAddress.values());
			infos.add(new ServiceInfo(query.getServiceId(), list, query.getInquiry()));
		}
		LOGGER.info("client {} subscribed: {}", subscribeInfo.getClientId(), infos);
		answer(resultHandler, new SubscribeResult(infos));
	}

	/**
	 * From settings common.&lt;section&gt;.enable/interval (seconds) and
	 * common.reconnection.enable/count; a section left out is not set.
	 */
	@Override
	public void queryCommonConf(String ip, AsyncMethodCallback<CommonConfInfo> resultHandler) {
		CommonConfInfo conf = new CommonConfInfo(timer("registry"), timer("statistic"), timer("heartbeat"), timer("clientStatistic"),
				timer("clientHeartbeat"), null);
		if (setting("common.reconnection.enable") != null) {
			conf.setReconnection(new ReconnConfInfo(boolSetting("common.reconnection.enable"), intSetting("common.reconnection.count")));
		}
		LOGGER.info("common configuration for {}: {}", ip, conf);
		answer(resultHandler, conf);
	}

	private TimerTaskConfInfo timer(String section) {
		String prefix = "common." + section;
		if (setting(prefix + ".enable") == null) {
			return null;
		}
		return new TimerTaskConfInfo(boolSetting(prefix + ".enable"), intSetting(prefix + ".interval"));
	}

	/**
	 * From settings server.&lt;name&gt;.&lt;field&gt; (the ServerConfInfo field names); an unknown
	 * server is answered with an error.
	 */
	@Override
	public void queryServerConf(String serverName, String ip, AsyncMethodCallback<ServerConfInfo> resultHandler) {
		String prefix = "server." + serverName + ".";
		if (setting(prefix + "port") == null) {
			LOGGER.warn("no configuration for server {} (asked by {})", serverName, ip);
			resultHandler.onError(new IllegalArgumentException("no configuration for server " + serverName));
			return;
		}
		ServerConfInfo conf = new ServerConfInfo(serverName, setting(prefix + "protocol"), setting(prefix + "listenIP"),
				intSetting(prefix + "port"), intSetting(prefix + "IOthreadcount"), intSetting(prefix + "workerthreadcount"),
				boolSetting(prefix + "state"), intSetting(prefix + "controlPort"), setting(prefix + "zkUrl"));
		LOGGER.info("server configuration for {} (asked by {}): {}", serverName, ip, conf);
		answer(resultHandler, conf);
	}

	@Override
	public void ping(AsyncMethodCallback<Address> resultHandler) {
		LOGGER.debug("ping answered with {}", heartBeatAddress);
		answer(resultHandler, heartBeatAddress);
	}

	@Override
	public void sendContainerInfo(ContainerInfo containerInfo, AsyncMethodCallback<Void> resultHandler) {
		LOGGER.info("container info {}", containerInfo);
		answer(resultHandler, null);
	}

	private static <T> void answer(AsyncMethodCallback<T> resultHandler, T response) {
		try {
			resultHandler.onComplete(response);
		} catch (Exception e) {
			resultHandler.onError(e);
		}
	}

	private String setting(String key) {
		String value = settings.getProperty(key);
		return value == null ? null : value.trim();
	}

	/** 0 when absent or empty */
	private int intSetting(String key) {
		return StringUtils.isEmpty(setting(key)) ? 0 : Integer.parseInt(setting(key));
	}

	private boolean boolSetting(String key) {
		return Boolean.parseBoolean(setting(key));
	}
}
