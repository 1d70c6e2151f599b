package org.apache.thrift.async;

import com.torrinex.rtp.async.client.AsyncClientManager;
import com.torrinex.rtp.event.TEventBusFactory;
import com.torrinex.rtp.event.TGCSEvent;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.transport.TNonblockingSocket;
import org.apache.thrift.transport.TNonblockingTransport;
import org.apache.thrift.transport.TTransport;

/**
 * Base of the async service clients. Works over any AsyncClientManager (tcp or http) and keeps
 * the push calls of the service by method name.
 */
public abstract class TAsyncClient {
  protected final TProtocolFactory ___protocolFactory;
  protected final TTransport ___transport;
  protected final AsyncClientManager<?> ___manager;
  protected TAsyncMethodCall<?> ___currentMethod;
  private Exception ___error;
  private long ___timeout;
  // method name -> push call whose callback receives that push
  private Map<String, TAsyncMethodCall<?>> pushMethodCallMap = new ConcurrentHashMap<String, TAsyncMethodCall<?>>();

  public TAsyncClient(TProtocolFactory protocolFactory, AsyncClientManager<?> manager, TTransport transport) {
    this.___protocolFactory = protocolFactory;
    this.___manager = manager;
    this.___transport = transport;
  }

  public TProtocolFactory getProtocolFactory() {
    return ___protocolFactory;
  }

  public long getTimeout() {
    return ___timeout;
  }

  public boolean hasTimeout() {
    return ___timeout > 0;
  }

  public void setTimeout(long timeout) {
    this.___timeout = timeout;
  }

  public boolean hasError() {
    return ___error != null;
  }

  protected void checkReady() {
    if (___currentMethod != null) {
      throw new IllegalStateException("Client is currently executing another method: " + ___currentMethod.getClass().getName());
    }
    if (___error != null) {
      throw new IllegalStateException("Client has an error!", ___error);
    }
  }

  public void onComplete() {
    ___currentMethod = null;
  }

  public void onError(Exception exception) {
    // the http transport is shared by every client of its manager, so only a socket is closed
    if (___transport instanceof TNonblockingTransport) {
      // an IOException on a connected socket: the peer closed it (an answered error or a timeout is not a close)
      if (exception instanceof IOException && ___transport instanceof TNonblockingSocket
          && ((TNonblockingSocket) ___transport).getSocketChannel().isConnected()) {
        // 关闭前通知连接断开，监听者读取对端地址
        TEventBusFactory.getInstance().createEventBus("rtpconn")
            .fireLocal(new TGCSEvent("conn_close", ((TNonblockingSocket) ___transport).getSocketChannel()));
      }
      ___transport.close();
    }
    ___currentMethod = null;
    ___error = exception;
  }

  public Map<String, TAsyncMethodCall<?>> getPushMethodCallMap() {
    return pushMethodCallMap;
  }

  public void setPushMethodCallMap(Map<String, TAsyncMethodCall<?>> pushMethodCallMap) {
    this.pushMethodCallMap = pushMethodCallMap;
  }

  /**
   * Puts the service's push calls into the push map; services with push methods override it.
   */
  public void initPushMethodCall() {
  }
}
