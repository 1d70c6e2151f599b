package com.torrinex.rtp.async.client;

import org.apache.thrift.transport.TTransport;

/**
 * thrift的客户端异步传输, 负责和服务端的内容传送工作.
 *
 */
public abstract class AsyncClientTransport extends TTransport {
	
}
