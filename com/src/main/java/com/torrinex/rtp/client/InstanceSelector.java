/*
 * Resolves the socket address a client should connect to, through one lazily created shared
 * instance. The first overload parses a given URL's text as host and port or, when the URL is
 * null, looks the service up in CacheManager (with inquiry when given) and lets the LoadBalance
 * pick an instance. The second overload skips the lookup and selects from a Service the caller
 * already holds. Both resolve the host with InetAddress.getByName, which can throw
 * UnknownHostException.
 */
package com.torrinex.rtp.client;

import com.torrinex.rtp.beans.URL;
import com.torrinex.rtp.exception.RtpServiceException;
import com.torrinex.rtp.exception.RtpServiceInstanceException;
import com.torrinex.rtp.jms.beans.Instance;
import com.torrinex.rtp.jms.beans.Service;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A lazily created singleton, built under LOCK with a second null check inside.
 */
public class InstanceSelector {
	private static InstanceSelector INSTANCE=null;
	private static Logger LOGGER = LoggerFactory.getLogger(InstanceSelector.class);
	private static Object LOCK = new Object();
	public static InstanceSelector getInstance(){
		// Once INSTANCE is set, callers skip the lock; the inner check stops two threads that both
		// saw null from each building one.
		if(null == INSTANCE){
			synchronized (LOCK) {
				if(null == INSTANCE){
					INSTANCE = new InstanceSelector();
				}
			}
		}
		return INSTANCE;
	}
	public InetSocketAddress getTargetBackend(URL url,String serviceName, String inquiry,LoadBalance lb) throws UnknownHostException,RtpServiceInstanceException,RtpServiceException{
		InetSocketAddress targetBackend=null;
		Service service=null;
		if(url!=null){
			// StringUtils.split drops empty tokens, so a url text of h:9090 gives host h and port
			// 9090; a non-int second token makes Integer.valueOf throw NumberFormatException.
			String[] hostAndPort = StringUtils.split(url.toUrlString(), ":");
			String hostname=hostAndPort[0];
			int port = Integer.valueOf(hostAndPort[1]);
			targetBackend=new InetSocketAddress(InetAddress.getByName(hostname), port);
		}else{
			if(inquiry==null){
				service=CacheManager.getInstance().queryService(serviceName);
			}else{
				service=CacheManager.getInstance().queryService(serviceName, inquiry);
			}
			// A missing service and a null selection both end in exceptions, so this method never
			// returns null.
			if(service==null){
				throw new RtpServiceException("ConnectionProvider can not find Service : "+serviceName);
			}
			// An instance address must be "host:port" with an int port.
			Instance instance = lb.select(service.getInstances());
			if(instance==null){
				throw new RtpServiceInstanceException("ConnectionProvider can not find available Service Instance !");
			}
			LOGGER.warn("Try to connect instance "+instance.getAddress());
			String[] strs = instance.getAddress().split(":");
			targetBackend=new InetSocketAddress(InetAddress.getByName(strs[0]),Integer.valueOf(strs[1]));
		}	
		return targetBackend;
	}

	/**
	 * A null service throws a plain Exception. A null selection throws
	 * RtpServiceInstanceException.
	 */
	public InetSocketAddress getTargetBackend(Service service,LoadBalance lb) throws Exception{
		InetSocketAddress targetBackend=null;
		if(service!=null){
			Instance instance = lb.select(service.getInstances());
			if(instance!=null){
				LOGGER.info("Try to connect instance "+instance.getAddress());
				String[] strs = instance.getAddress().split(":");
				targetBackend=new InetSocketAddress(InetAddress.getByName(strs[0]),Integer.valueOf(strs[1]));
			}else{
				throw new RtpServiceInstanceException("ConnectionProvider can not find available Service Instance !");
			}
		}else{
			throw new Exception("can not find valid instance in" + service);
		}	
		return targetBackend;
	}
}
