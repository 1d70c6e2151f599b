package com.torrinex.rtp.jms.beans;

/**
 * 服务实例: one provider of a service at address "host:port". Two instances are equal when they
 * have the same serviceId and address, whatever their status and weight.
 */
public class Instance {

	private String address;

	/** starts Normal, so an instance built without a status counts as available */
	private byte status = (byte) InstanceStatus.Normal.getValue();

	private String serviceId;

	private int weight;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public byte getStatus() {
		return status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Instance)) {
			return false;
		}
		Instance other = (Instance) obj;
		return equal(serviceId, other.serviceId) && equal(address, other.address);
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		return 31 * (serviceId == null ? 0 : serviceId.hashCode()) + (address == null ? 0 : address.hashCode());
	}

	@Override
	public String toString() {
		return "Instance [serviceId=" + serviceId + ", address=" + address + ", status=" + status + ", weight="
				+ weight + "]";
	}
}
