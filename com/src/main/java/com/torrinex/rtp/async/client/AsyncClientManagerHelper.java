/*
 * Maps a protocol name to one shared client manager. Both managers are built once, when the class
 * loads, and every lookup returns those same objects.
 */
package com.torrinex.rtp.async.client;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.thrift.async.TAsyncClientManager;

public class AsyncClientManagerHelper {

	private static final HashMap<String, AsyncClientManager<?>> managerCache = new HashMap<String, AsyncClientManager<?>>(8);

	static {
		managerCache.put("tcp", new TAsyncClientManager());
		managerCache.put("http", new AsyncHttpClientManager());
	}
	private static AsyncClientManagerHelper instance = new AsyncClientManagerHelper();

	public static AsyncClientManagerHelper getInstance() {
		return instance;
	}

	public AsyncClientManager<?> getAsyncClientManager(String protocol) {
		// A null or empty protocol falls back to the "tcp" manager. An unknown name such as "udp"
		// gets null from the map.
		if (StringUtils.isEmpty(protocol)) {
			return managerCache.get("tcp");
		} else {
			return managerCache.get(protocol);
		}
	}
}
