package com.torrinex.rtp.client;

import com.torrinex.rtp.beans.URL;
import com.torrinex.rtp.common.quantity.Amount;
import com.torrinex.rtp.common.quantity.Time;
import com.torrinex.rtp.net.pool.Connection;

import org.apache.thrift.transport.TTransport;

/**
 * Contract for opening Thrift transports and obtaining connections within a timeout, optionally
 * for a given URL, protocol and version; connections are handed back through release or dropped
 * through remove.
 */
public interface ConnectionProvider {
	/**
	 * build a  Thrift transport
	 */
	public TTransport getTTransport()throws Exception;
	public Connection getConnection(Amount<Long, Time> timeout)throws Exception;
	public Connection getConnection(URL url,String proto, String version, Amount<Long, Time> timeout) throws Exception;
	public void release(Connection conn);
	public void remove(Connection conn);
}
