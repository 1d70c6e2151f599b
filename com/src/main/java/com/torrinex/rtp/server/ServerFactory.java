/*
 * Builds and caches one Server per configured server name, in a process-wide singleton.
 * createServer checks the configuration, may ask the registry center for the server's settings,
 * and then creates and initializes each server only once. createServerWithoutInit caches a server
 * without calling init, and getServer only reads the cache.
 */
package com.torrinex.rtp.server;

import com.torrinex.rtp.beans.ServerInfo;
import com.torrinex.rtp.cfg.CfgRegistryService;
import com.torrinex.rtp.cfg.Environment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Description: Construct server.
 */
public class ServerFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerFactory.class);
    /**
     * Static lock that keeps two threads from creating two servers for the same name.
     */
    private final static Object LOCK = new Object();//服务线程锁

    /* save cache for some server usage */
    public volatile Map<String, Server> serversCache = new ConcurrentHashMap<String, Server>();//声明缓存

    private static ServerFactory instance = new ServerFactory();
    /**
     * 单例ServerFactory
     * @return
     */
    public static ServerFactory getInstance() {
        return instance;
    }
    /**
     * Set by validateConf when any required server field is missing or not positive. Nothing
     * resets it, so once it is true, every later createServer call asks the registry center.
     */
    private boolean isCenterConf=false;
    public Server createServer(String serverName) {

        try {
            // Only a null configuration throws here, and then null is returned. Incomplete server
            // fields only set isCenterConf.
            validateConf(serverName);
        } catch (Exception e) {
            LOGGER.error("validate server {} configuration fail.",  serverName, e);
            return null;

        }

        //自动从registry 加载配置信息
        if (isCenterConf) {

            if (Environment.getInstance().getConfigInfo().isCenterEnable()) {
                CfgRegistryService.getInstance().getServerCfg(serverName);

            }
        }

        //serverInfo封装了服务配置信息，包括协议，端口，线程池大小等信息
        ServerInfo serverInfo = Environment.getInstance().getConfigInfo().getServerInfo(serverName);//声明对象


        // Double-checked under LOCK. If there is no ServerInfo, nothing is cached, and the result
        // is null or a server cached earlier.
        if (serversCache.get(serverName) == null) {
            synchronized (LOCK) {
                if (serversCache.get(serverName) == null) {
                    if (serverInfo != null) {
                        Server server = new Server(serverInfo);
                        // init runs before the server is cached, so a server returned from here is
                        // ready for registerProcessor.
                        server.init();
                        serversCache.put(serverName, server);
                    }
                }
            }
        }

        return serversCache.get(serverName);
    }

    private void validateConf(String serverName) throws Exception{
        if (Environment.getInstance().getConfigInfo() == null) {
            throw new RuntimeException("configuration is null");
        }
        ServerInfo serverInfo = Environment.getInstance().getConfigInfo().getServerInfo(serverName);//声明对象
        // Any one failing field counts as incomplete, for example a port of 0, an empty listen IP,
        // or a thread count of 0.
        if(serverInfo==null||serverInfo.getIOthreadcount()<=0||StringUtils.isEmpty(serverInfo.getListenIp())||StringUtils.isEmpty(serverInfo.getName())
                ||serverInfo.getPort()<=0||StringUtils.isEmpty(serverInfo.getProtocol())||serverInfo.getWorkerthreadcount()<=0
                ||serverInfo.getControllerPort()<=0){
                    isCenterConf = true;
        }
    }

    public Server createServerWithoutInit(String serverName) {
        ServerInfo serverInfo = Environment.getInstance().getConfigInfo().getServerInfo(serverName);//声明对象
        if (serverInfo == null) {
            LOGGER.warn("can not find server configuration of name [{}] ", serverName);
            throw new RuntimeException("can not find server configuration of name [" + serverName + "].");
        }

        if (serversCache.get(serverName) == null) {
            synchronized (LOCK) {
                if (serversCache.get(serverName) == null) {
                    // Not initialized: init must be called before processors are registered on
                    // this server.
                    Server server = new Server(serverInfo);
                    serversCache.put(serverName, server);
                }
            }
        }
        return serversCache.get(serverName);
    }

    /**
     * Get the server.
     * @return
     * the server.
     */
    public Server getServer(String serverName) {
        // Returns null for a name that was never created.
        return serversCache.get(serverName);
    }




}
