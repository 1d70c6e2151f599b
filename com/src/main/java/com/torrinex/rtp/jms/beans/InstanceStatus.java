package com.torrinex.rtp.jms.beans;

/**
 * 实例状态. Normal (1) is the status servers report for an available instance.
 */
public enum InstanceStatus {

	Normal(1);

	private final int value;

	private InstanceStatus(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
