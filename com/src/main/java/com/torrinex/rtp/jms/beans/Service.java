package com.torrinex.rtp.jms.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务: a service id and its instances. getInstances returns the live list, so callers add and
 * remove instances on it directly.
 */
public class Service {

	private String serviceId;

	private List<Instance> instances = new ArrayList<Instance>();

	public Service() {
	}

	public Service(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public List<Instance> getInstances() {
		return instances;
	}

	public void addInstance(Instance instance) {
		instances.add(instance);
	}

	@Override
	public String toString() {
		return "Service [serviceId=" + serviceId + ", instances=" + instances + "]";
	}
}
