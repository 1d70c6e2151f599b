package com.torrinex.rtp.async.client;

import org.apache.thrift.TException;

/**
 * 通过客户端向服务端发起推送数据的功能. 一般会开放给服务端调用.
 *
 */
public interface AsyncPushIface {
	/**
	 * 给服务端推送一条消息.<br>
	 * 本方法的主要作用是给服务端一个调用点, 使服务端可以异步调用客户端的方法
	 * @throws TException
	 */
	 void pushInit() throws TException;
}
