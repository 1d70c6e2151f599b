/*
 * Supplies Thrift transports and pooled connections to a remote service. The target comes either
 * from a fixed URL or from a service instance that a LoadBalance picks out of CacheManager's
 * registry. Non-tcp URLs are served by the AsyncClientManager for their protocol and bypass
 * pooling. For tcp, getConnection builds a MetaPool on first use and resolves the target backend,
 * then getAutoCreatedConnection adds a per-backend ConnectionPool when the MetaPool yields nothing
 * for it. The url field is shared state: getTargetBackend fills it with the chosen instance, and
 * remove clears it unless the provider is direct.
 */
package com.torrinex.rtp.client;

import com.torrinex.rtp.async.client.AsyncClientManager;
import com.torrinex.rtp.async.client.AsyncClientManagerHelper;
import com.torrinex.rtp.beans.URL;
import com.torrinex.rtp.cfg.DefaultAttributesValue;
import com.torrinex.rtp.common.base.Closure;
import com.torrinex.rtp.common.base.Closures;
import com.torrinex.rtp.common.quantity.Amount;
import com.torrinex.rtp.common.quantity.Time;
import com.torrinex.rtp.common.stats.Stats;
import com.torrinex.rtp.common.stats.StatsProvider;
import com.torrinex.rtp.common.util.BackoffDecider;
import com.torrinex.rtp.common.util.BackoffStrategy;
import com.torrinex.rtp.common.util.TruncatedBinaryBackoff;
import com.torrinex.rtp.core.ContextHelper;
import com.torrinex.rtp.exception.RtpServiceException;
import com.torrinex.rtp.exception.RtpServiceInstanceException;
import com.torrinex.rtp.exception.TResourceExhaustedException;
import com.torrinex.rtp.exception.TTimeoutException;
import com.torrinex.rtp.jms.beans.Instance;
import com.torrinex.rtp.jms.beans.Service;
import com.torrinex.rtp.net.loadbalancing.LeastConnectedStrategy;
import com.torrinex.rtp.net.loadbalancing.LoadBalancer;
import com.torrinex.rtp.net.loadbalancing.LoadBalancerImpl;
import com.torrinex.rtp.net.loadbalancing.LoadBalancingStrategy;
import com.torrinex.rtp.net.loadbalancing.MarkDeadStrategyWithHostCheck;
import com.torrinex.rtp.net.loadbalancing.TrafficMonitorAdapter;
import com.torrinex.rtp.net.monitoring.TrafficMonitor;
import com.torrinex.rtp.net.pool.Connection;
import com.torrinex.rtp.net.pool.ConnectionPool;
import com.torrinex.rtp.net.pool.MetaPool;
import com.torrinex.rtp.net.pool.ObjectPool;
import com.torrinex.rtp.net.pool.ResourceExhaustedException;
import com.torrinex.rtp.net.pool.TTransportConnection;
import com.torrinex.rtp.net.pool.ThriftConnectionFactory;
import com.google.common.base.Function;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.StringUtils;
import org.apache.thrift.transport.TNonblockingSocket;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionProviderImpl implements ConnectionProvider {
	private static Logger LOGGER = LoggerFactory.getLogger(ConnectionProviderImpl.class);
	  private static final Amount<Long, Time> DEFAULT_DEAD_TARGET_RESTORE_INTERVAL = Amount.of(1L, Time.SECONDS);
	  private static final int DEFAULT_MAX_CONNECTIONS_PER_ENDPOINT = 2;
	  /**
	   * When null, services are looked up by name only; otherwise the name-plus-inquiry overload
	   * of CacheManager.queryService is used.
	   */
	  private String inquiry;
	  private String serviceName;
	  /**
	   * Fixes the target when set. getTargetBackend overwrites it with the instance it selects,
	   * and remove resets it to null unless isDirectConnection, so the next call picks an instance
	   * again.
	   */
	  private URL url;
	  private LoadBalance loadBalance;
	  /**
	   * Assigned only by initConnectionPool, which always builds a MetaPool; the casts in
	   * getConnection0 and getAutoCreatedConnection rely on that.
	   */
	  private ObjectPool<Connection<TTransport, InetSocketAddress>> connectionPool = null;
	  /**
	   * When left null, createLoadBalancer fills it with the default backoff-based strategy on
	   * first pool creation.
	   */
	  private LoadBalancingStrategy<InetSocketAddress> loadBalancingStrategy = null;
	  private StatsProvider statsProvider = Stats.STATS_PROVIDER;
	  private Set<InetSocketAddress> backends;
	  private Closure<Connection<TTransport, InetSocketAddress>> postCreateCallback = Closures.noop();
	  private boolean framedTransport = true;
	  private int maxConnectionsPerEndpoint = DEFAULT_MAX_CONNECTIONS_PER_ENDPOINT;
	  private Amount<Long, Time> socketTimeout = null;
	  private boolean sslTransport = false;
	  private Amount<Long, Time> connectionRestoreInterval = DEFAULT_DEAD_TARGET_RESTORE_INTERVAL;
	  private Amount<Long, Time> timeout = null;
	  /**
	   * Decides in remove whether url survives a dropped connection.
	   */
	  private boolean isDirectConnection = false;
	  public ConnectionProviderImpl(String inquiry,String serviceName,URL url,LoadBalance loadBalance,boolean isDirectConnection){
		  this.inquiry = inquiry;
		  this.serviceName = serviceName;
		  this.url = url;
		  this.loadBalance = loadBalance;
		  this.isDirectConnection = isDirectConnection;
	  }

	/**
	 * Returns an unpooled transport. With a url it asks the AsyncClientManager registered for the
	 * url's protocol and returns null when there is none. Otherwise the LoadBalance picks an
	 * instance and a TNonblockingSocket is opened to it. The service lookup runs first even when a
	 * url is set. A missing service raises RtpServiceException, and a missing instance raises
	 * RtpServiceInstanceException.
	 */
	@Override
	public TTransport getTTransport() throws Exception {
		Service service;
		if(inquiry==null){
			service=CacheManager.getInstance().queryService(serviceName);
		}else{
			service=CacheManager.getInstance().queryService(serviceName, inquiry);
		}
		if(url!=null){
			AsyncClientManager<?> clientManager;
			clientManager = AsyncClientManagerHelper.getInstance().getAsyncClientManager(url.getProtocol());
			TTransport transport=null;
			if(clientManager!=null){
				transport = clientManager.getTransport(url.toUrlString());
			}
			return transport;
		}else if(service!=null){
			Instance instance = loadBalance.select(service.getInstances());
			if(instance!=null){
				LOGGER.debug("Try to connect instance "+instance.getAddress());
				// The address is expected as host:port, e.g. "h:9090" gives host h and port 9090.
				String[] strs = instance.getAddress().split(":");
				return new TNonblockingSocket(strs[0],Integer.parseInt(strs[1]));
			}else{
				throw new RtpServiceInstanceException("No Available Service Instance Found Exception!");
			}
		}else{
			throw new RtpServiceException("Service Not Found Exception!");
		}
	}

	/**
	 * Non-tcp protocols get their async transport wrapped in a TTransportConnection with the url's
	 * host and port, never touching the pool. An empty or tcp protocol, or no url at all, takes
	 * the pooled path.
	 */
	@Override
	public Connection<?, ?> getConnection(
			Amount<Long, Time> connectTimeoutOverride) throws Exception {
		if(url!=null&&!StringUtils.isEmpty(url.getProtocol())&&!StringUtils.equals("tcp", url.getProtocol().toLowerCase())){
			AsyncClientManager<?> clientManager;
			clientManager = AsyncClientManagerHelper.getInstance().getAsyncClientManager(url.getProtocol());
			TTransport transport=null;
			if(clientManager!=null){
				transport = clientManager.getTransport(url.toUrlString());
			}
			return new TTransportConnection(transport,new InetSocketAddress(url.getHost(), url.getPort()));
		}
		// The first pooled call builds the MetaPool and later calls reuse it; until then release
		// and remove do nothing.
		if(null == connectionPool){
			initConnectionPool();
		}
		InetSocketAddress targetBackend = getTargetBackend(url,serviceName,inquiry,loadBalance);
		return getAutoCreatedConnection(connectTimeoutOverride, targetBackend, connectionPool);
	}
	
	/**
	 * Tries the pool once. If getConnection0 finds no connection, it registers a new
	 * ConnectionPool for the backend and tries exactly once more, letting a second
	 * TResourceExhaustedException propagate. Checked pool exceptions are rewrapped as their
	 * T-prefixed counterparts. The pool passed in receives the new backend pool while
	 * getConnection0 reads the field, so callers pass the field itself, as getConnection does.
	 */
	public Connection<?, ?> getAutoCreatedConnection(Amount<Long, Time> connectTimeoutOverride,InetSocketAddress targetBackend,ObjectPool connectionPool) throws ResourceExhaustedException,TimeoutException,TResourceExhaustedException,TTimeoutException{
		try{
			return getConnection0(connectTimeoutOverride, targetBackend);
		}catch (TResourceExhaustedException e) {
			((MetaPool)connectionPool).add(targetBackend, createConnectionPool0(targetBackend, true));
			return getConnection0(connectTimeoutOverride, targetBackend);
		}catch (ResourceExhaustedException e) {
			throw new TResourceExhaustedException(e);
		}catch (TimeoutException e) {
			throw new TTimeoutException(e);
		}
	}
	
	private InetSocketAddress getTargetBackend(URL url,String serviceName,String inquiry,LoadBalance lb)throws UnknownHostException,RtpServiceInstanceException,RtpServiceException{
		InetSocketAddress targetBackend=null;
		Service service=null;
		if(url!=null){
			String str = url.toUrlString();
			int index = str.indexOf("://");
			if(index > 0) {
				index = index + 3;
				str = str.substring(index);
			}
			String[] hostAndPort = StringUtils.split(str, ":");
			String hostname=hostAndPort[0];
			int port = Integer.valueOf(hostAndPort[1]);
			targetBackend=new InetSocketAddress(InetAddress.getByName(hostname), port);
			// For proxied urls, a fixed local address is put into ContextHelper's request headers
			// under INSTANCE_URL_KEY, and a header map is created when none exists yet.
			if(url.isProxyed()){
				Map<String,String> properties = ContextHelper.getHeaders();
				if(null == properties) {
					properties = new HashMap<String,String>();
				}
				properties.put(DefaultAttributesValue.INSTANCE_URL_KEY,"127.0.0.1:7912");
				ContextHelper.addHeaders(properties);
			}
		}else{
			if(inquiry==null){
				service=CacheManager.getInstance().queryService(serviceName);
			}else{
				service=CacheManager.getInstance().queryService(serviceName, inquiry);
			}
			if(service==null){
				throw new RtpServiceException("ConnectionProvider can not find Service : "+serviceName);
			}
			Instance instance = lb.select(service.getInstances());
			if(instance==null){
				throw new RtpServiceInstanceException("ConnectionProvider can not find available Service Instance !");
			}
			LOGGER.warn("Try to connect instance "+instance.getAddress());
			// Remembering the chosen instance makes later calls skip the registry and the load
			// balancer until remove clears url.
			this.url = new URL(instance.getAddress());
			String[] strs = instance.getAddress().split(":");
			targetBackend=new InetSocketAddress(InetAddress.getByName(strs[0]),Integer.valueOf(strs[1]));
		}	
		return targetBackend;
	}
	
	/**
	 * A null or non-positive timeout falls back to the pool's NO_TIMEOUT. A null result becomes
	 * TResourceExhaustedException, which getAutoCreatedConnection answers by adding a pool for the
	 * backend.
	 */
	private Connection<?, ?> getConnection0(Amount<Long, Time> connectTimeoutOverride,InetSocketAddress targetBackend) throws ResourceExhaustedException,TimeoutException,TResourceExhaustedException{
		Connection<TTransport, InetSocketAddress> connection;
		if(connectTimeoutOverride==null||connectTimeoutOverride.getValue()<=0){
			connection=((MetaPool)connectionPool).get(targetBackend,ObjectPool.NO_TIMEOUT);
		}else{
			connection=((MetaPool)connectionPool).get(targetBackend,connectTimeoutOverride);
		}
		if (connection == null) {
			throw new TResourceExhaustedException("no connection was available");
		}
		return connection;
	}
	
	/**
	 * The MetaPool starts with an empty backend map, so getAutoCreatedConnection adds backends one
	 * at a time; the backend-choice callback does nothing.
	 */
	private void initConnectionPool() {
		LoadBalancer<InetSocketAddress> loadBalancer = createLoadBalancer();

		Closure<Collection<InetSocketAddress>> noop = Closures.noop();
		backends = new HashSet<InetSocketAddress>();
		this.connectionPool = createConnectionPool(backends, loadBalancer, noop, true);
	}

	private LoadBalancingStrategy<InetSocketAddress> createDefaultLoadBalancingStrategy() {
		//backoff decider per backend
		Function<InetSocketAddress, BackoffDecider> backoffFactory = new Function<InetSocketAddress, BackoffDecider>() {
			@Override
			public BackoffDecider apply(InetSocketAddress socket) {
				// Each backend's decider tolerates a 20% failure rate over one-second request
				// windows with seed size 5. It backs off between 2 and 10 seconds and recovers
				// straight to full capacity.
				BackoffStrategy backoffStrategy = new TruncatedBinaryBackoff(Amount.of(2L, Time.SECONDS), Amount.of(10L, Time.SECONDS));

				return BackoffDecider.builder(socket.toString())
						.withTolerateFailureRate(0.2)
						.withRequestWindow(Amount.of(1L, Time.SECONDS))
						.withSeedSize(5)
						.withStrategy(backoffStrategy)
						.withRecoveryType(BackoffDecider.RecoveryType.FULL_CAPACITY)
						.withStatsProvider(statsProvider).build();
			}
		};

		//generate for marking node dead
		return new MarkDeadStrategyWithHostCheck(new LeastConnectedStrategy(), backoffFactory);
	}

	private LoadBalancer<InetSocketAddress> createLoadBalancer() {
		// Wraps the strategy with a TrafficMonitor named after the service before building the
		// balancer; an injected loadBalancingStrategy takes precedence over the default.
		TrafficMonitor<InetSocketAddress> monitor = new TrafficMonitor(serviceName);
		
		if(loadBalancingStrategy == null) {
			loadBalancingStrategy = createDefaultLoadBalancingStrategy();
		}
		
		return LoadBalancerImpl.create(TrafficMonitorAdapter.create(loadBalancingStrategy, monitor));
	}

	private ObjectPool<Connection<TTransport, InetSocketAddress>> createConnectionPool(Set<InetSocketAddress> backends,
			LoadBalancer<InetSocketAddress> loadBalancer,
			Closure<Collection<InetSocketAddress>> onBackendsChosen,
			boolean nonblocking) {

		Map<InetSocketAddress, ObjectPool<Connection<TTransport, InetSocketAddress>>> backendMap = new HashMap<InetSocketAddress, ObjectPool<Connection<TTransport, InetSocketAddress>>>();
		
		//per-backend pools are added on demand, not created here
		return new MetaPool(backendMap, loadBalancer, onBackendsChosen, this.connectionRestoreInterval);
	}

	private ObjectPool<Connection<TTransport, InetSocketAddress>> createConnectionPool0(InetSocketAddress backend, boolean nonblocking) {
			 // Passes maxConnectionsPerEndpoint (2 by default) and the framing, socket timeout,
			 // post-create callback and SSL fields. These default to framed, no timeout, a no-op
			 // callback and SSL off.
			 ThriftConnectionFactory connectionFactory = new ThriftConnectionFactory(backend, this.maxConnectionsPerEndpoint,
			        ThriftConnectionFactory.TransportType.get(this.framedTransport, nonblocking), this.socketTimeout, this.postCreateCallback, this.sslTransport);		        
			    return new ConnectionPool(connectionFactory, this.statsProvider);
	}

	/**
	 * Returns a connection to the pool; before the pool exists this is a no-op.
	 */
	@Override
	public void release(Connection c) {
		if(connectionPool!=null){
			connectionPool.release(c);
		}
	}

	/**
	 * Drops the connection from the pool. For non-direct providers it also forgets url, so the
	 * next getConnection asks the LoadBalance for a fresh instance.
	 */
	@Override
	public void remove(Connection c) {
		if(!isDirectConnection){
			this.url = null;
		}
		if(connectionPool!=null){
			connectionPool.remove(c);
		}
	}
	

	@Override
	public Connection getConnection(URL url,String serviceName, String inquiry, Amount<Long, Time> connectTimeout)
			throws Exception {
		return null;
	}
}
