package com.torrinex.rtp.beans;

/**
 * An endpoint address: [protocol://]host:port[/path][?proxy=true], e.g. "tcp://10.0.0.1:7911",
 * "10.0.0.1:7911" or "http://10.0.0.1:8080/rtp". The protocol is null when absent. A query
 * "proxy=true" marks a url whose calls go through the forward proxy.
 */
public class URL {

	private String protocol;

	private String host;

	private int port;

	private String path = "";

	private boolean proxyed;

	public URL(String url) {
		String rest = url.trim();
		int index = rest.indexOf("://");
		if (index >= 0) {
			protocol = rest.substring(0, index);
			rest = rest.substring(index + 3);
		}
		index = rest.indexOf('?');
		if (index >= 0) {
			for (String param : rest.substring(index + 1).split("&")) {
				if ("proxy=true".equalsIgnoreCase(param)) {
					proxyed = true;
				}
			}
			rest = rest.substring(0, index);
		}
		index = rest.indexOf('/');
		if (index >= 0) {
			path = rest.substring(index);
			rest = rest.substring(0, index);
		}
		index = rest.lastIndexOf(':');
		host = rest.substring(0, index);
		port = Integer.parseInt(rest.substring(index + 1));
	}

	public String getProtocol() {
		return protocol;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public boolean isProxyed() {
		return proxyed;
	}

	/**
	 * host:port followed by the path, without protocol or query.
	 */
	public String toUrlString() {
		return host + ":" + port + path;
	}

	@Override
	public String toString() {
		return (protocol == null ? "" : protocol + "://") + toUrlString() + (proxyed ? "?proxy=true" : "");
	}
}
