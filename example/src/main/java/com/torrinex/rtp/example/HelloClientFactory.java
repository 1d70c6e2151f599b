package com.torrinex.rtp.example;

import com.torrinex.rtp.beans.URL;
import com.torrinex.rtp.client.ThriftClientFactory;

import org.apache.thrift.async.TAsyncClient;
import org.apache.thrift.transport.TMemoryBuffer;

/**
 * Async proxies of HelloService. A null url finds the instances through the registry center; a
 * url is called directly (isDirect), over pooled connections.
 */
public class HelloClientFactory extends ThriftClientFactory<HelloService.AsyncIface> {

	public HelloService.AsyncIface create(URL url) throws Exception {
		if (clientFactory == null) {
			clientFactory = createAsyncClientFactory(HelloService.AsyncIface.class, HelloExample.SERVICE_NAME, url);
		}
		// holds the push map handed to each call's client; HelloService has no pushes
		TAsyncClient asyncClient = (TAsyncClient) createAsyncClient(new TMemoryBuffer(0));
		return createAsyncIfaceProxy(asyncClient, HelloService.AsyncIface.class, HelloExample.SERVICE_NAME, null, url, null,
				url != null);
	}
}
