/*
 * Mutable bean holding one center's address, URL, RPC address and retry count.
 */
package com.torrinex.rtp.beans;

/**
 * 中心信息
 */
public class CenterInfo
{
	/** centerip */
	private String ip;
	/** centerport */
	private int port;
	/** centerurl connection */
	private String url;
	/** Thrift rpc 地址 */
	private String rpcUrl;
	private int rpcRetry =0;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getRpcUrl() {
		return rpcUrl;
	}

	public void setRpcUrl(String rpcUrl) {
		this.rpcUrl = rpcUrl;
	}

	public int getRpcRetry() {
		return rpcRetry;
	}

	public void setRpcRetry(int rpcRetry) {
		this.rpcRetry = rpcRetry;
	}

	public CenterInfo()
	{
		// Until the setters run, ip is empty, port is 0, url is null, rpcRetry is 0, and rpcUrl
		// has a loopback default with no scheme.
		ip = "";
		port = 0;
		rpcUrl = "127.0.0.1:9001";
	}

	@Override
	public String toString()
	{
		return "CenterInfo [ip=" + ip + ", port=" + port + ", url=" + url
				+ ", rpcUrl=" + rpcUrl + ", rpcRetry=" + rpcRetry + "]";
	}
}
