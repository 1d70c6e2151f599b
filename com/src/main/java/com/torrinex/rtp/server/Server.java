/*
 * Runs a Thrift server for one configured endpoint. Processors are registered by service name into
 * one multiplexed processor, and serving runs the transport on a daemon thread. init must run
 * before any processor is registered or the server is started, because both use the multiplexed
 * processor it creates. With a ZooKeeper URL, leader election drives serving: winning the election
 * starts the transport and losing it stops the transport. Names registered before serving wait for
 * the STARTED event this server sends to itself, and are then passed to the registry center. While
 * serving, a timer sends UDP heartbeats that list the monitored service names.
 */
package com.torrinex.rtp.server;

import com.torrinex.rtp.Address;
import com.torrinex.rtp.HeartBeatInfo;
import com.torrinex.rtp.ProviderInfo;
import com.torrinex.rtp.ServerEventInfo;
import com.torrinex.rtp.async.server.AysncHttpServer;
import com.torrinex.rtp.beans.ConfigInfo;
import com.torrinex.rtp.beans.HeartBeat;
import com.torrinex.rtp.beans.ServerInfo;
import com.torrinex.rtp.cfg.DefaultAttributesValue;
import com.torrinex.rtp.cfg.Environment;
import com.torrinex.rtp.cluster.manager.zookeeper.ZkClientFactory;
import com.torrinex.rtp.cluster.manager.zookeeper.ZookeeperOperations;
import com.torrinex.rtp.cluster.manager.zookeeper.election.ElectionStateFactory;
import com.torrinex.rtp.cluster.manager.zookeeper.election.LeaderElector;
import com.torrinex.rtp.cluster.manager.zookeeper.election.LeaderElectorImpl;
import com.torrinex.rtp.cluster.manager.zookeeper.election.MasterElectionTarget;
import com.torrinex.rtp.cluster.manager.zookeeper.election.master.MasterManager;
import com.torrinex.rtp.cluster.manager.zookeeper.election.master.MasterNodeFactory;
import com.torrinex.rtp.cluster.manager.zookeeper.election.master.MetaDataProvider;
import com.torrinex.rtp.cluster.manager.zookeeper.election.master.ServiceMetaDataProvider;
import com.torrinex.rtp.core.control.MessageHeadProtocol;
import com.torrinex.rtp.core.process.Processor;
import com.torrinex.rtp.rpc.RegisterCenterProxy;
import com.torrinex.rtp.server.registry.ServerRegistryService;
import com.torrinex.rtp.utils.RtpSerializeUtils;
import com.torrinex.rtp.work.WorkManager;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang.StringUtils;
import org.apache.thrift.TMultiplexedProcessor;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadedSelectorServer;
import org.apache.thrift.transport.TNonblockingServerSocket;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as both event source and listener: it adds itself to its own lifecycleListeners, so the
 * STARTED event it fires flushes the queued service names.
 */
public class Server extends Lifecycle implements LifecycleListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(Server.class);
    private static final String STOPPED = "stopped";
    /**
     * The heartbeat task copies this list while holding the list's own monitor; the synchronized
     * wrapper guards single add and remove calls.
     */
    private final List<String> monitorServiceNames = Collections.synchronizedList( new ArrayList<String>());
    private ServerInfo serverInfo;

    public String getServerID() {
        return serverID;
    }

    private String serverID;
    private String serverName;//服务器名称





    public List<String> getServiceNames() {
        return serviceNames;
    }

    //记录服务器下所提供的服务
    private List<String> serviceNames = new CopyOnWriteArrayList<String>();
    /**
     * Names registered before the server was serving; they wait here for the STARTED event.
     */
    private List<String> waitServiceNames = new CopyOnWriteArrayList<String>();


    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    public List<String> getMonitorServiceNames() {
        return monitorServiceNames;
    }

    public void addMonitorServiceNames(String monitorServiceName) {
        monitorServiceNames.add(monitorServiceName);
    }
    /**
     * Removes only the first entry equal to the given name, found by index; returns false when no
     * entry matches.
     */
    public boolean removeMonitorServiceNames(String monitorServiceName) {

        int index=-1;
        for(int i=0;i<monitorServiceNames.size();i++)
        {
            String name=monitorServiceNames.get(i);
            if(name.equals(monitorServiceName))
            {
                index=i;break;
            }
        }
        if(index>=0)
        {
            monitorServiceNames.remove(index);
            return true;
        }
        return false;
    }

    public void addMonitorServiceNames(List<String> monitorServiceNames) {
        for(String monitorServiceName:monitorServiceNames)
            this.monitorServiceNames.add(monitorServiceName);
    }
    /**
     * Whether this server has started successfully.
     */
    private volatile boolean isServing = false;
    /**
     * Static, so this lock serializes the start check across every Server instance in the JVM, not
     * just this one.
     */
    private final static Object LOCK = new Object();//服务线程锁

    /**
     * Server build sequence.
     */
    public Server(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
        serverName = serverInfo.getName();
        serverID = serverInfo.getListenIp() + ":" + serverInfo.getPort();
    }


    private int port = 8006;
    private String address = "localhost";
    private String shutdown = "SHUTDOWN";

    /**
     * heart beat timer.
     */
    private Timer hbTimer;



    private ZookeeperOperations zkDao;
    private ZkClientFactory zkClientFactory;
    private MetaDataProvider metaDataProvider;
    private ElectionStateFactory electionStateFactory;
    private MasterNodeFactory masterNodeFactory;
    private MasterManager masterManager;
    private LeaderElector leaderElector;


    private InetSocketAddress listenAddress;
    private TBinaryProtocol.Factory protoFactory;

    private TServer tServer;
    private TMultiplexedProcessor tMultiProcessor;

    /**
     * common server initialize use this method.
     * Create transport and processor.
     */
    void init() {
        // Only creates the multiplexer, protocol factory and address. No socket is bound until
        // serve0 calls init0, so processors can be registered before anything listens.
        try {
            tMultiProcessor = new TMultiplexedProcessor();
            protoFactory = new MessageHeadProtocol.Factory();
            listenAddress = new InetSocketAddress(serverInfo.getListenIp(), serverInfo.getPort());
        } catch (Exception e) {
            LOGGER.error("initialize server named '{}' failed.", serverName, e);
            throw new RuntimeException("initialize server fail", e);
        }

    }
    private void init0() throws TTransportException {

        // An exact, case-sensitive match on "http" selects the async HTTP server. Any other value,
        // including null, gets a threaded-selector server on a non-blocking socket. Both use the
        // same multiplexer and protocol factory, so registered services work on either.
        if(StringUtils.equals(serverInfo.getProtocol(), "http")){
            AysncHttpServer.Args args = new AysncHttpServer.Args(null);
            args.processor(tMultiProcessor).protocolFactory(protoFactory).address(listenAddress);
            tServer = new AysncHttpServer(args);
        }else{
            // The port is bound here, so a port already in use reaches serve0 as a
            // TTransportException.
            TNonblockingServerSocket serverSocket = new TNonblockingServerSocket(listenAddress);
            TThreadedSelectorServer.Args pArgs = new TThreadedSelectorServer.Args(serverSocket);
            pArgs.processor(tMultiProcessor).protocolFactory(protoFactory);
            tServer = new TThreadedSelectorServer(pArgs);
        }

    }

    /**
     * 设置了Zookkeeper，Master节点为真实服务启动服务，Slave节点不为真正服务启动
     */
    public void serve() {
        if (null == serverInfo) {
            LOGGER.error("serverInfo cannot be NULL!");
        } else {

            // With no ZooKeeper URL the server runs standalone and serves at once. Otherwise it
            // connects first; if the connection fails, it also falls back to serving standalone.
            if(StringUtils.isEmpty(serverInfo.getZkUrl())){
                this.serve0();
            }else {
                zkClientFactory = ZkClientFactory.getInstance();
                zkClientFactory.setConnectionTimeout(DefaultAttributesValue.ZK_CONNECTION_TIMEOUT);

                zkClientFactory.setSessionTimeout(DefaultAttributesValue.ZK_SESSION_TIMEOUT);
                zkClientFactory.setEnsemble(serverInfo.getZkUrl());
                boolean zkConnected = false;
                try {

                    zkDao = zkClientFactory.createZkDao();
                    zkConnected = true;
                } catch (Exception e) {
                    LOGGER.error( "Fail to connect to zookeeper , " + e.getMessage());

                    this.serve0();
                }
                if(zkConnected) {


                    electionStateFactory = new ElectionStateFactory(zkDao, DefaultAttributesValue.ZK_ELECTION_PATH, serverInfo.getName());
                    //Provides metadata for composition.
                    metaDataProvider = new ServiceMetaDataProvider(serverInfo.getListenIp() + ":" + serverInfo.getPort());
                    //masterNodeFactory生产一个master节点，节点值就是该节点的ServiceMetaData
                    masterNodeFactory = new MasterNodeFactory(zkDao, DefaultAttributesValue.ZK_ELECTION_PATH, serverInfo.getName(), metaDataProvider);
                    masterManager = new MasterManager(masterNodeFactory);
                    // The election callbacks map gaining master to serve0 and losing it to stop0,
                    // and report isServing as the running state.
                    MasterElectionTarget masterElectionTarget = new MasterElectionTarget() {
                        @Override
                        public void stop() {
                            LOGGER.debug(serverInfo.toString() + " is not master , trigger stop! ");
                            stop0();
                        }

                        @Override
                        public void start() {
                            LOGGER.debug(serverInfo.toString() + " is master , trigger start! ");
                            serve0();
                        }

                        @Override
                        public boolean isRunning() {
                            return isServing;
                        }


                    };

                    //masterManager,Handles node changes from worker perspective.

                    leaderElector = new LeaderElectorImpl(zkDao, electionStateFactory,  masterElectionTarget, masterManager, false);
                    // Starts the election. Whether serve0 runs depends on the outcome, so serve
                    // can return before anything listens.
                    leaderElector.initialize();
                }
            }


        }
    }

    /**
     * Do the really server work.
     */
    private void serve0() {

        try {
            // A transport failure, such as the port in use, is logged and nothing is served.
            init0();
        } catch (TTransportException e) {
            LOGGER.error(e.getMessage());
            return;
        }
        // Double-checked: the volatile read skips the lock when already serving, and the second
        // check under LOCK keeps two concurrent callers from starting two transport threads.
        if (!this.isServing) {
            synchronized (LOCK) {
                if (!this.isServing) {
                    // tServer.serve() blocks until the server is stopped, so it gets its own
                    // thread; as a daemon, that thread does not keep the JVM alive.
                    Thread tServerThread = new Thread(new TServerThread());
                    tServerThread.setName(serverName + "-TServer-Work-Thread");
                    tServerThread.setDaemon(true);
                    tServerThread.start();
                    /*
                     * begin to send heart beat to registry.
                     */
                    try {
                        // The heartbeat starts only when the registry center and heartbeat are
                        // both enabled. Any failure here is logged, and the server is still marked
                        // serving.
                        ConfigInfo cfg = Environment.getInstance().getConfigInfo();
                        if (null != cfg && cfg.isCenterEnable()) {


                            {
                                HeartBeat hb = cfg.getHeartBeat();
                                // 开启心跳
                                if (hb != null && hb.isEnable()) {
                                    startHeartBeat();
                                }
                            }




                        }
                    } catch (Exception e) {
                        LOGGER.error("start server-heartbeat failed.", e);
                    }

                    /*
                     * end send heart beat
                     */

                    this.isServing = true;
                    LOGGER.info("\r\n" + "============================================================================\r\n\r\n"
                            + "======= Server started successfully, begin to register applications. =======\r\n\r\n"
                            + "=============================================================================");
                    // isServing is already true when the listeners run, so processors registered
                    // from now on go straight to startRegister instead of the wait list.
                    notifyListeners(STARTED, null);
                }
            }
        }
    }

    /**
     * Process server's own pending work, such as register server to registry center for server governance.
     */
    public void startRegister(List<String> serviceNames) {
        // Queues a registry task only when the center is enabled; otherwise the names stay local
        // and are never sent.
        if (Environment.getInstance().getConfigInfo().isCenterEnable()) {
            ServerRegistryService.getInstance().addRegisterTask(serviceNames, this.serverInfo);//注册所有
        }
    }

    /**
     * get servicename from Processor
     *
     * @param processor
     * @return serviceName
     */

    public String getServiceName(Processor processor) {
        String serviceName = null;
        try {
            // Looks up a public no-argument getServiceName by reflection. On any failure, the name
            // becomes the class name up to the first '$': com.example.Hello$Processor gives
            // com.example.Hello, and a name without '$' is kept whole.
            Method getServiceName = processor.getClass().getMethod("getServiceName");
            serviceName = (String) getServiceName.invoke(processor);
        } catch (Exception e) {
            serviceName = StringUtils.substringBefore(processor.getClass().getName(), "$");

            LOGGER.warn(processor + " doesn't have a methed named 'getServiceName', so generate a default service name named '{}'.",
                    serviceName, e);
        }
        return serviceName;


    }

    /**
     * register Processor to server, the service name is taken from the processor.
     *
     * @param processor
     */
    public void registerProcessor(Processor processor) {
        String serviceName = getServiceName(processor);//服务名称
        doRegisterProcessor(serviceName, processor);

    }

    /**
     * register Processor to server, also specify-defined service name.
     *
     * @param serviceName
     * @param processor
     */
    public void registerProcessor(String serviceName, Processor processor) {// regist one 每一个service名字和其实现的方法
        doRegisterProcessor(serviceName, processor);

    }

    private void doRegisterProcessor(String serviceName, Processor processor) {
        // The result of addProcessor is not checked, so a name that is already present is still
        // passed on below.
        this.addProcessor(serviceName, processor);//添加处理器
        List<String> addServiceNames = new ArrayList<String>();
        addServiceNames.add(serviceName);//把一个接口出服务名称保留
        // When serving, the new name is registered now. Otherwise it is queued for the STARTED
        // event. This server adds itself as a listener once, beside any other listeners.
        if (this.isServing()) {//是否在启动
            startRegister(addServiceNames);
        } else {
            if (!lifecycleListeners.contains(this))
                lifecycleListeners.add(this);//listener
            waitServiceNames.add(serviceName);
        }
    }

    /**
     * register Processor list to server container.
     *
     * @param processors
     */
    public void registerProcessorList(List<Processor> processors) {// regist many

        // Same flow as doRegisterProcessor, but all names are collected first. They then go to the
        // registry as one task, or join the wait list together.
        List<String> addServiceNames = new ArrayList<String>();//要添加的名字
        for (Processor processor : processors) {
            String serviceName = getServiceName(processor);
            this.addProcessor(serviceName, processor);
            addServiceNames.add(serviceName);
        }
        if (this.isServing()) {
            startRegister(addServiceNames);
        } else {

            if (!lifecycleListeners.contains(this))
                lifecycleListeners.add(this);
            waitServiceNames.addAll(addServiceNames);

        }
    }

    /**
     * add processor to container.
     *
     * @param serviceName
     * @param processor
     */
    private boolean addProcessor(String serviceName, Processor processor) {
        //serviceNames  记录服务器下所提供的服务列表
        if (serviceNames.contains(serviceName)) {
            // Duplicate names are refused, so the processor registered first stays mapped in the
            // multiplexer.
            LOGGER.info("The service instance name '{}' already exists, so ingore it.", serviceName);
            return false;
        }

        // assert runs only with -ea; without it, a non-TProcessor fails at the cast below with
        // ClassCastException.
        assert (processor instanceof TProcessor);

        // Needs init to have run, since tMultiProcessor is created there.
        tMultiProcessor.registerProcessor(serviceName, (TProcessor) processor);

        serviceNames.add(serviceName);

        return true;
    }

    /**
     * remove processor from server.
     * 移除
     *
     * @param processor
     */
    public void unregisterProcessor(Processor processor) {
        String serviceName = getServiceName(processor);
        this.unregisterProcessor(serviceName);
    }

    /**
     * remove processor from server.
     *
     * @param serviceName
     */
    public void unregisterProcessor(String serviceName) {
        // Maps the name to null instead of removing it, so the multiplexer has no processor for
        // it. Because the name also leaves serviceNames, it can be registered again.
        tMultiProcessor.registerProcessor(serviceName, null);
        serviceNames.remove(serviceName);
        List<String> removedServiceNames = new ArrayList<String>();
        removedServiceNames.add(serviceName);
        startUnregister(removedServiceNames);
    }

    /**
     * remove processorList from server.
     *
     * @param processorList
     */
    public void unregisterProcessorList(List<Processor> processorList) {
        // Names are derived as on registration, so a processor registered under a custom name
        // matches only if that name equals the derived one.
        List<String> removedServiceNames = new ArrayList<String>();
        for (Processor processor : processorList) {
            String serviceName = this.getServiceName(processor);
            tMultiProcessor.registerProcessor(serviceName, null);
            this.serviceNames.remove(serviceName);
            removedServiceNames.add(serviceName);
        }
        startUnregister(removedServiceNames);

    }

    /**
     * Hook for deregistering services; currently does nothing.
     */
    public void startUnregister(List<String> removedServiceNames){
    }

    /**
     * Server Thrift stop
     */
    public void stop() {
        // Full shutdown: unlike stop0, this also disposes the shared WorkManager and fires STOPED
        // to the listeners.
        tServer.stop();
        this.isServing = false;
        stopHeartBeat();//停止发送心跳包

        if (WorkManager.getInstance().isStarted()) {
            WorkManager.getInstance().dispose();
        }
        sendServerStopEvent();
        notifyListeners(STOPED, null);
    }

    /**
     * Build the server stop event.
     */
    public void sendServerStopEvent() {
        // The event carries this server's listen IP, its port and the "stopped" type.
        String ip = serverInfo.getListenIp();
        int port = serverInfo.getPort();
        ServerEventInfo info = new ServerEventInfo();
        info.setIp(ip);
        info.setPort(port);
        info.setType(STOPPED);
    }

    /**
     * Server Thrift stop
     */
    public void stop0() {
        // Called by the election target on losing master. It leaves WorkManager running and fires
        // no event, and since isServing becomes false, a later serve0 can start again.
        tServer.stop();
        this.isServing = false;
        stopHeartBeat();//停心跳
        sendServerStopEvent();
    }

    /**
     * Written by the ping task and read by the send task. Both run on the single hbTimer thread,
     * so they never overlap. The field stays null until a ping returns, and sends are skipped
     * while it is null.
     */
    private Address heartBeatAddress;

    public void startHeartBeat() {
        HeartBeat heartBeat = Environment.getInstance().getConfigInfo().getHeartBeat();//心跳设置有没有
        if (heartBeat != null && heartBeat.isEnable()) {
            // The interval is in seconds: 5 gives 5000 ms between runs, and zero or a negative
            // value disables the heartbeat.
            long delay = heartBeat.getInterval() * 1000;
            if (delay <= 0) {
                LOGGER.info("server heartBeat delay time less than zero, do not start heart beat.");
                return;
            }
            // A daemon timer; its tasks run one after another on its single thread.
            this.hbTimer = new Timer(serverName + "-ping", true);

            hbTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    HeartBeatInfo heartBeatInfo = new HeartBeatInfo();
                    // When this environment variable is set and non-empty, its value replaces
                    // ip:port as the advertised address.
                    String addressDockerJavaContainer=System.getenv("ANYSERVICE_DOCKER_ADDRESS");
                    if(!StringUtils.isEmpty(addressDockerJavaContainer))
                    {
                         heartBeatInfo.setAddress(addressDockerJavaContainer);
                    }
                    else
                        heartBeatInfo.setAddress(serverInfo.getListenIp()+":"+serverInfo.getPort()); //ip:port
                    List<ProviderInfo> providerInfos=new LinkedList<ProviderInfo>();
                     // Holding the list's monitor keeps synchronized adds and removes out during
                     // the copy.
                     synchronized (monitorServiceNames) {
                         for(String monitorServiceName:monitorServiceNames){
                              ProviderInfo  providerInfo=new ProviderInfo();
                              providerInfo.setServiceId(monitorServiceName);
                              providerInfo.setStatus((byte)1);
                              providerInfos.add(providerInfo);
                         }
                     }
                    heartBeatInfo.setProviderInfos(providerInfos);
                    heartBeatInfo.setTime(System.currentTimeMillis());

                    try {
                        // Uses the address from the latest ping. The ping task starts at 0 ms and
                        // this task at 1000 ms, so a quick first ping is in place for the first
                        // send.
                        if(heartBeatAddress != null){
                            sendHeartBeat(heartBeatInfo, heartBeatAddress.getIp(), heartBeatAddress.getPort());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    LOGGER.debug("server heart info : " + heartBeatInfo);
                }
            }, 1000, delay);

            hbTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    try {
                        // Refreshes the target on each interval; a failed ping leaves the previous
                        // address in place.
                        heartBeatAddress = RegisterCenterProxy.getInstance().ping();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }, 0, delay);


        }
    }

    private void sendHeartBeat(HeartBeatInfo heartbeat, String ip, int port) throws IOException {
        // Opens a new socket for each send; try-with-resources closes it.
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] buf = RtpSerializeUtils.serialize(heartbeat);

            // The packet is a 4-byte prefix, with the first byte 1 and the other three 0, followed
            // by the serialized payload: a 100-byte payload gives a 104-byte packet.
            byte[] sendData = new byte[buf.length + 4];

            sendData[0] = 1;
            System.arraycopy(buf, 0, sendData, 4, buf.length);
            DatagramPacket packet = new DatagramPacket(sendData, sendData.length, InetAddress.getByName(ip), port);

            socket.send(packet);
        }

    }

    private void stopHeartBeat() {
        if (hbTimer != null) {
            // Cancelling discards both tasks. A cancelled Timer cannot be scheduled again, so
            // startHeartBeat always creates a new one.
            hbTimer.cancel();
        }
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getShutdown() {
        return shutdown;
    }

    public void setShutdown(String shutdown) {
        this.shutdown = shutdown;
    }

    class TServerThread implements java.lang.Runnable {
        @Override
        public void run() {
            // Skips the start if the transport already reports serving; otherwise serve() blocks
            // this thread until tServer.stop() is called.
            if (tServer != null && !tServer.isServing())
                tServer.serve();
        }
    }


    public boolean isServing() {
        return isServing;
    }

    public void setServing(boolean isServing) {
        this.isServing = isServing;
    }


    @Override
    public void notifyListeners(String type, Object data) {
        LifecycleEvent event = new LifecycleEvent(type, data);
        // lifecycleListeners holds this server itself once any processor was registered before
        // serving, so its own invokeLifeEvent receives the event too.
        for (LifecycleListener lifecycleListener : lifecycleListeners) {
            lifecycleListener.invokeLifeEvent(event);
        }
    }

    @Override
    public void invokeLifeEvent(LifecycleEvent event) {
        String type = event.getType();
        if (type.equals(STARTED)) {

            // Registers every queued name. The list is not cleared, so each STARTED event, such as
            // one fired on winning a later election, sends all the names again.
            this.startRegister(waitServiceNames);
        } else if (type.equals(STOPED)) {

        }

    }


}
