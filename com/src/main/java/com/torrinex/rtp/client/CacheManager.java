package com.torrinex.rtp.client;

import com.torrinex.rtp.cfg.Environment;
import com.torrinex.rtp.jms.beans.Instance;
import com.torrinex.rtp.jms.beans.Service;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide cache that maps a service key to its Service and provider list. Keys are the
 * serviceId alone or serviceId+"+"+inquiry. On a miss, queryService asks ClientManager.init to
 * pull the service from the register center (only when the center is enabled) and then reads the
 * map again, so a result appears only if that pull stored one. addInstance, delInstance and
 * updateInstance look up the Service the same way and then change its instance list: add and
 * update match providers by address, delete relies on the list's remove.
 */
public class CacheManager {
	private static final Logger LOGGER=LoggerFactory.getLogger(CacheManager.class);
	private static CacheManager instance = new CacheManager();
	/**
	 * ConcurrentHashMap rejects null keys and values, so addService with a null id or Service
	 * throws NullPointerException.
	 */
	private Map<String, Service> serviceCache = new ConcurrentHashMap<String, Service>();
	
	public static CacheManager getInstance(){
		return instance;
	}
	
	/**
	 * Always returns true and silently replaces any Service already stored under the key.
	 */
	public boolean addService(String serviceId,Service service){
		serviceCache.put(serviceId, service);
		return true;
	}
	
	public Service queryService(String serviceId){
		return queryService(serviceId, null);
	}
	
	public Service queryService(String serviceId,String inquiry){
		
		// Example: serviceId "orders" with inquiry "v2" gives key "orders+v2"; a null or empty
		// inquiry gives "orders".
		String condition = serviceId;
		if (StringUtils.isNotEmpty(inquiry)) 
			condition += "+" + inquiry;
		LOGGER.info("query cache of condition [{}] begin.",condition);
		if(serviceCache.get(condition) == null){
			LOGGER.info("poll service which condition is [{}] from rc begin.",condition);
			// Needs loaded configuration; with a null ConfigInfo this line throws
			// NullPointerException on every cache miss.
			if( Environment.getInstance().getConfigInfo().isCenterEnable()){
				ClientManager.getInstance().init(serviceId,inquiry);
			}
			LOGGER.info("poll service which condition is [{}] from rc end.",condition);
		}	
		return serviceCache.get(condition);
		
	}
	
	/**
	 * A provider whose address is already listed is ignored, and nothing is added when the Service
	 * cannot be found even after the register-center pull.
	 */
	public void addInstance(Instance provider,String inquiry){
		if (null == inquiry) {
			Service service = queryService(provider.getServiceId());
			if (null != service) {
				List<Instance>providers = service.getInstances();
				for (Instance inst : providers) {
					//当 providers   address 存在的的情况下
					if (inst.getAddress().equals(provider.getAddress())) {
						return;
					}
				}
				providers.add(provider);
			}	
		}else {
			Service service = queryService(provider.getServiceId(), inquiry);
			if (null != service) {
				List<Instance>providers = service.getInstances();
				for (Instance inst : providers) {
					//当 providers   address 存在的的情况下
					if (inst.getAddress().equals(provider.getAddress())) {
						return;
					}
				}
				providers.add(provider);
			}
		}
		
	}
	
	/**
	 * Removal uses the list's equality test on Instance, unlike add and update, which compare only
	 * addresses.
	 */
	public boolean delInstance(Instance provider,String inquiry){
		if(null ==inquiry) {
			Service service = queryService(provider.getServiceId());
			if(null!=service){
				return service.getInstances().remove(provider);
			}
		}
		else {
			Service service = queryService(provider.getServiceId(), inquiry);
			if(service!=null){
				return service.getInstances().remove(provider);
			}
		}
		return false;
	}
	
	public boolean updateInstance(Instance provider,String inquiry){
		Service service=null;
		if(null==inquiry)
			service =queryService(provider.getServiceId());
		else
			service = queryService(provider.getServiceId(), inquiry);
		// A missing Service is created empty under the same key; example: "orders" and "v2" store
		// Service "orders+v2", and addInstance below then finds it and appends the provider.
		if (service == null) {
			if(null== inquiry) {
				service = new Service(provider.getServiceId());
				addService(provider.getServiceId(), service);
			}
			else {
				service = new Service(provider.getServiceId() + "+" + inquiry);
				addService(provider.getServiceId() + "+" + inquiry, service);
			}
		}
		if (service != null) {
			List<Instance> providers = service.getInstances();
			for (Instance oldProvider : providers) {
				if (oldProvider.getAddress().equals(provider.getAddress())) {
					// Only status and weight are copied; the existing instance keeps its other
					// fields.
					oldProvider.setStatus(provider.getStatus());
					oldProvider.setWeight(provider.getWeight());
					return true;
				}
			}
			LOGGER.warn("can't find the provider {}, using addInstance", provider);
			addInstance(provider,inquiry);
			// Returns false whenever the provider was new, even though addInstance has just stored
			// it.
			return false;
		} else
			return false;
	}
	
	public void printMemCacheAllContent(){
		Iterator<Entry<String, Service>> iterator =serviceCache.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, Service> entry =iterator.next();
			LOGGER.debug("serviceId: "+entry.getKey()+" , Service info: "+entry.getValue().toString());
		}
	}
}
