package com.torrinex.rtp.cfg;

/**
 * All fields in an interface are implicitly public, static and final, so the repeated modifiers
 * change nothing. Primitive and String constants with literal initializers are compile-time
 * constants and get inlined into the classes that read them. After changing a value here,
 * recompile every user, or old values stay in effect. Units differ between entries. The client
 * heartbeat timer multiplies its interval by 1000, so an interval of 5 means 5000 ms there.
 * DEFAULT_CLIENT_SERVICE_COMPENSATION_INTERVAL is already in milliseconds: 30*60*1000 = 1,800,000
 * ms. The ZK timeouts are also milliseconds (2000 = 2 s). The thread-count defaults of 0 are
 * documented as "use the container's own value", not "no threads". Queue and topic names are
 * matched by exact string on the messaging side. Renaming one here without the same change on the
 * peer splits sender and listener.
 */
public interface DefaultAttributesValue {

	/**
	 * default amq broker url
	 */
    public static final  String DEFAULT_AMQ_BROKER_URL="failover:(tcp://localhost:61616,tcp://localhost:61617,tcp://localhost:61618)";

    /**
	 * default value for name of container
	 */
	public static final  String DEFAULT_SERVER_NAME="DefaultServer"; 

	
	/**
	 * the listen IP address of this container
	 */
	public static final String DEFAULT_SERVER_LISTENIP="";

	/**
	 * the default port of this container
	 */
	public static final int DEFAULT_SERVER_PORT=7911;

	/**
	 * the default count of IO threads,if set zero ,will use container's default value 
	 */
	public static final int DEFAULT_SERVER_IOTHREAD_COUNT=0;

	/**
	 * the default count of worker threads,if set zero ,will use container's default value
	 */
	public static final int DEFAULT_WORKER_THREAD_COUNT=0;
	
	/**
	 * if this container enabled by default
	 */
	public static final boolean DEFAULT_SERVER_STATE=true;
	
	/**
	 * the transport protocol of container 
	 */
	public static final  String DEFAULT_SERVER_PROTO="tcp";
	
	/**
	 * the default IP of register center
	 */
	public static final  String DEFAULT_CENTER_IP="";
	
	/**
	 * the default port of register center
	 */
	public static final  int DEFAULT_CENTER_PORT=0;
	
	/**
	 * the URL for register center
	 */
	public static final  String DEFAULT_REGISTRY_RPC_URL="127.0.0.1:9001";
	
	/**
	 * the default topic for registering service of container
	 */
	public static final  String DEFAULT_REGISTRY_TOPIC="";

	/**
	 * the default topic for registering service response of container
	 */
	public static final  String DEFAULT_REGISTRY_RESPONSE_TOPIC="";
	
	/**
	 * the default queue for registering service of container
	 */
	public static final  String DEFAULT_REGISTRY_QUEUE="PROVIDER.REG";
	
	/**
	 * the default queue for unregistering service of container
	 */
	public static final  String DEFAULT_UNREGISTRY_QUEUE="PROVIDER.UNREG";
	
	/**
	 * the default queue for registering service response of container
	 */
	public static final  String DEFAULT_REGISTRY_RESPONSE_QUEUE="SERVER.REPLY";
	
	/**
	 * the default interval time for registering service of container
	 */
	public static final  int DEFAULT_REGISTRY_INTERVAL=5;
	
	/**
	 * default value for  edge used in send registering, by default if "true" then 
	 * enable edge service
	 */
	public static final  boolean DEFAULT_REGISTRY_EDGE=true;
	
	/**
	 * default value for  if enable registering
	 */
	public static final boolean DEFAULT_REGISTRY_ENABLE=true;
	
	/**
	 * the default amq address for registering service of container
	 */
	public static final  String DEFAULT_REGISTRY_ADDR="";
	
	/**
	 * just for registering succeed result parsing
	 */
	public static final int DEFAULT_REGISTRY_RESPONSE_SUCCEED_RESULT=0;

	/**
	 * just for registering error result parsing
	 */
	public static final int DEFAULT_REGISTRY_RESPONSE_ERROR_RESULT=-1;
	

	/**
	 * the default topic for sending monitor data of container
	 */
	public static final  String DEFAULT_MONITOR_TOPIC="";
	
	/**
	 * the default topic for sending monitor data response of container
	 */
	public static final  String DEFAULT_MONITOR_RESPONSE_TOPIC="";
	
	/**
	 * the default queue for sending monitor data of container
	 */
	public static final  String DEFAULT_MONITOR_QUEUE="SERVICE.STATISTIC";
	
	/**
	 * the default queue for sending monitor data response of container
	 */
	public static final  String DEFAULT_MONITOR_RESPONSE_QUEUE="";
	
	/**
	 * the default interval time for sending monitor data of container
	 */
	public static final int DEFAULT_MONITOR_INTERVAL=5;
	
	/**
	 * default value for  edge used in sending monitor data
	 */
	public static final  boolean DEFAULT_MONITOR_EDGE=false;
	
	/**
	 * default value for  if enable sending monitor data
	 */
	public static final boolean DEFAULT_MONITOR_ENABLE=true;
	
	/**
	 * the default amq address for sending monitor data of container
	 */
	public static final String DEFAULT_MONITOR_ADDR="";

	
	/**
	 * the default topic for sending heartBeat data of container
	 */
	public static final  String DEFAULT_HEARTBEAT_TOPIC="";
	
	/**
	 * the default topic for sending heartBeat data response of container
	 */
	public static final  String DEFAULT_HEARTBEAT_RESPONSE_TOPIC="";
	
	/**
	 * the default queue for sending heartBeat data of container
	 */
	public static final  String DEFAULT_HEARTBEAT_QUEUE="SERVICE.HEART";

	/**
	 * Heartbeat queue for the forward proxy, kept apart from SERVICE.HEART used by containers and
	 * CLIENT.HEART used by clients. The value must equal the name the receiving side listens on.
	 */
	public static final String DEFAULT_FORWARDPROXY_HEARTBEAT_QUEUE = "FORWARDPROXY.HEART";

	/**
	 * the default queue for sending heartBeat data response of container
	 */
	public static final  String DEFAULT_HEARTBEAT_RESPONSE_QUEUE="";
	
	/**
	 * the default interval time for sending heartBeat data of container
	 */
	public static final int DEFAULT_HEARTBEAT_INTERVAL=5;
	
	/**
	 * default value for  edge used in sending heartBeat data
	 */
	public static final boolean DEFAULT_HEARTBEAT_EDGE=false;
	
	/**
	 * default value for  if enable sending heartBeat data
	 */
	public static final boolean DEFAULT_HEARTBEAT_ENABLE=true;
	
	/**
	 * the default amq address for sending heartBeat data of container
	 */
	public static final String DEFAULT_HEARTBEAT_ADDR="";
	
	/**
	 * the default topic for subscribing service  of client
	 */
	public static final  String DEFAULT_REGISTRY_CLIENT_TOPIC="";
	
	/**
	 * the default topic for subscribing service response of client
	 */
	public static final  String DEFAULT_REGISTRY_CLIENT_RESPONSE_TOPIC="SERVICE.CHANGE";
	
	/**
	 * the default queue for subscribing service of client
	 */
	public static final  String DEFAULT_REGISTRY_CLIENT_QUEUE="CLIENT.SUB";
	
	/**
	 * the default queue for subscribing service response of client
	 */
	public static final  String DEFAULT_REGISTRY_CLIENT_RESPONSE_QUEUE="CLIENT.REPLY";
/**
	 * the default queue for querying common conf
	 */
	public static final  String DEFAULT_COMMON_CONF_QUEUE="COMMON.CONF"; 

	/**
	 * Queue for per-server configuration, the counterpart of COMMON.CONF for shared configuration.
	 * Like the other queue names it is used as an exact destination name, so both ends must agree
	 * on it.
	 */
	public static final  String DEFAULT_SERVER_CONF_QUEUE="SERVER.CONF"; 

	/**
	 * the default interval time for subscribing service of client
	 */
	public static final  int DEFAULT_REGISTRY_CLIENT_INTERVAL=5;
	
	/**
	 * default value for  edge used in subscribing service
	 */
	public static final  boolean DEFAULT_REGISTRY_CLIENT_EDGE=true;
	
	/**
	 * default value for  if enable subscribing service
	 */
	public static final  boolean DEFAULT_REGISTRY_CLIENT_ENABLE=true;
	
	/**
	 * the default amq address for subscribing service of client
	 */
	public static final String DEFAULT_REGISTRY_CLIENT_ADDR="";
	
	/**
	 * the default topic for sending monitor data of client
	 */
	public static final  String DEFAULT_MONITOR_CLIENT_TOPIC="";
	
	/**
	 * the default topic for sending monitor data response of client
	 */
	public static final  String DEFAULT_MONITOR_CLIENT_RESPONSE_TOPIC="";
	
	/**
	 * the default queue for sending monitor data of client
	 */
	public static final  String DEFAULT_MONITOR_CLIENT_QUEUE="CLIENT.STATISTIC";
	
	/**
	 * the default queue for sending monitor data response of client
	 */
	public static final  String DEFAULT_MONITOR_CLIENT_RESPONSE_QUEUE="";
	
	/**
	 * the default interval time for sending monitor data of client
	 */
	public static final  int DEFAULT_MONITOR_CLIENT_INTERVAL=5;
	
	/**
	 * default value for  edge used in sending monitor data of client
	 */
	public static final boolean DEFAULT_MONITOR_CLIENT_EDGE=false;
	
	/**
	 * default value for  if enable sending monitor data of client
	 */
	public static final boolean DEFAULT_MONITOR_CLIENT_ENABLE=true;
	
	/**
	 * default value for  if enable time statistics of client
	 */
	public static final boolean DEFAULT_MONITOR_CLIENT_TIMESTATIC_ENABLE=true;
	
	/**
	 * the default amq address for sending monitor data of client
	 */
	public static final String DEFAULT_MONITOR_CLIENT_ADDR="";
	
	/**
	 * the default topic for sending heartBeat data of client
	 */
	public static final  String DEFAULT_HEARTBEAT_CLIENT_TOPIC="";
	
	/**
	 * the default topic for sending heartBeat data response of client
	 */
	public static final  String DEFAULT_HEARTBEAT_CLIENT_RESPONSE_TOPIC="";
	
	/**
	 * the default queue for sending heartBeat data of client
	 */
	public static final  String DEFAULT_HEARTBEAT_CLIENT_QUEUE="CLIENT.HEART";
	
	/**
	 * the default queue for sending heartBeat data response of client
	 */
	public static final  String DEFAULT_HEARTBEAT_CLIENT_RESPONSE_QUEUE="";
	
	/**
	 * the default interval time for sending heartBeat data of client
	 */
	public static final  int DEFAULT_HEARTBEAT_CLIENT_INTERVAL=5;
	
	/**
	 * default value for  edge used in sending heartBeat data of client
	 */
	public static final boolean DEFAULT_HEARTBEAT_CLIENT_EDGE=false;
	
	/**
	 * default value for  if enable sending heartBeat data of client
	 */
	public static final boolean DEFAULT_HEARTBEAT_CLIENT_ENABLE=true;
	
	/**
	 * the default amq address for sending heartBeat data of client
	 */
	public static final String DEFAULT_HEARTBEAT_CLIENT_ADDR="";

	/**
	 * the default ip address for client
	 */
	public static final String DEFAULT_CLIENT_IP="127.0.0.1";

	/**
	 * the default delay time for subscribing service from RC
	 */
	public static final int DEFAULT_CLIENT_DELAY=20;

	/**
	 * the default retry count for send request to service provider
	 */
	public static final int DEFAULT_CLIENT_RETRY_COUNT=3;

	/**
	 * the default retry enable for send request to service provider
	 */
	public static final boolean DEFAULT_CLIENT_RETRY_ENABLE=true;

	/**
	 * Container default control port
	 */
	public static final int DEFAULT_CONTAINER_CONTROL_PORT = 3511;
	
	/**
	 * 
	 * 服务定时检查 默认时间间隔30分钟
	 */
	public static final  int DEFAULT_CLIENT_SERVICE_COMPENSATION_INTERVAL=30*60*1000;
	
	/**
	 * ZK 连接超时时间 默认值, 2秒
	 */
	public static final int ZK_CONNECTION_TIMEOUT=2000;
	
	/**
	 * ZK  会话 超时时间 默认值, 2秒
	 */
	public static final int ZK_SESSION_TIMEOUT=2000;

	/**
	 * ZK 选举路径
	 */
	public static final String ZK_ELECTION_PATH="/rtp/services";
	
	/**
	 * ZK 路径上的 实体名称
	 */
	public static final String ZK_ENTITY_PATH="container-cluster";
	
	/**
	 * 获取代理服务URL
	 */
	public static final String INSTANCE_URL_KEY="FORWARDPROXY_URL";

	/**
	 * Sender 订阅主题默认值
	 */
	public static final String DEFAULT_SENDER_SUBSCRIBE_TOPIC="MESSAGE.SENDER.UPDATE";

}
