package com.torrinex.rtp.beans;

/**
 * 本地信息: the local ip to report; empty means detect it.
 */
public class LocalInfo {

	private String ip;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	@Override
	public String toString() {
		return "LocalInfo [ip=" + ip + "]";
	}
}
