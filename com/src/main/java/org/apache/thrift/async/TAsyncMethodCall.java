/*
 * Holds the state of one framed request on a nonblocking connection: its encoded bytes and 4-byte
 * size prefix, the buffers for the response frame, its state, deadline and callback.
 * prepareMethodCall serializes the arguments and must run before any writing, since it creates the
 * write buffers and the size buffer. The manager then moves the state through CONNECTING, WRITING
 * and READING and ends the call with cleanUpAndFireCallback or onError. Pushed frames go through
 * cleanUpAndFirePushCallback to the push call registered under the message name. Subclasses supply
 * write_args and decode the frame in getResult.
 */
package org.apache.thrift.async;

import com.torrinex.rtp.core.Constants;
import com.torrinex.rtp.core.ContextHelper;
import com.torrinex.rtp.core.process.ProcessContext;
import com.torrinex.rtp.core.statistic.StatisticHandler;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TMemoryBuffer;
import org.apache.thrift.transport.TMemoryInputTransport;
import org.apache.thrift.transport.TNonblockingSocket;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates an async method call.
 * <p>
 * Need to generate:
 * - private void write_args(TProtocol protocol)
 * - public T getResult() throws <Exception_1>, <Exception_2>, ...
 * 
 */
public abstract class TAsyncMethodCall<T> {
  private static final Logger LOGGER = LoggerFactory.getLogger(TAsyncMethodCall.class);
  private static final int INITIAL_MEMORY_BUFFER_SIZE = 128;
  /**
   * Shared by all calls; each call gets a distinct, increasing id, which the manager uses to order
   * calls with equal deadlines.
   */
  private static AtomicLong sequenceIdCounter = new AtomicLong(0);
  // Push callbacks run in order on this thread, not the select thread: they may call the center
  // (a pushed service missing from CacheManager is fetched), whose answer needs the select thread.
  private static final ExecutorService PUSH_CALLBACKS = Executors.newSingleThreadExecutor(new ThreadFactory() {
    @Override
    public Thread newThread(Runnable r) {
      Thread thread = new Thread(r, "push-callback");
      // Daemon so a pending push callback does not keep the JVM running.
      thread.setDaemon(true);
      return thread;
    }
  });

  // 内部状态枚举，
  public enum State {
    CONNECTING, WRITING, READING, RESPONSE_READ, ERROR;
  }

  /**
   * Null until the manager starts the call.
   */
  protected State state = null;

  protected TTransport transport;

  private final TProtocolFactory protocolFactory; // protocol factory of the
                                                  // TAsyncClient
  protected final TAsyncClient client; // the TAsyncClient which is doing this
                                       // operation
  protected AsyncMethodCallback<T> callback; // the callback which will be
                                             // executed when the operation or
                                             // an error is done

  // 此次请求发送是否发送就结束了(也就是不等待返回值了)比如发送onway
  protected final boolean isOneway;
  private long sequenceId;
  /**
   * Copied from the client when the call is built; zero or less means no deadline.
   */
  private final long timeout;

  protected ByteBuffer sizeBuffer; // buffer for the response frame size
  /**
   * Backing array for sizeBuffer, reused for every response frame of this call.
   */
  private final byte[] sizeBufferArray = new byte[4];
  protected ByteBuffer frameBuffer;
  protected ByteBuffer writeSizeBuffer;
  private final byte[] writeSizeBufferArray = new byte[4];
  protected ByteBuffer writeFrameBuffer;
  /**
   * Set when the object is built, so the deadline counts from construction, not from when the
   * request is sent.
   */
  private long startTime = System.currentTimeMillis(); // 执行开始时间。
  protected ProcessContext processContext;
  private boolean isFinished = false;

  private Map<String, String> threadCache = new HashMap<String, String>();

  protected TAsyncMethodCall(TAsyncClient client, TProtocolFactory protocolFactory, TTransport transport,
      AsyncMethodCallback<T> callback, boolean isOneway) {
    this.transport = transport;
    this.callback = callback;
    this.protocolFactory = protocolFactory;
    this.client = client;
    this.isOneway = isOneway;
    this.sequenceId = sequenceIdCounter.getAndIncrement();
    this.timeout = client.getTimeout();
  }

  // 暂存本地domain数据
  public void setThreadCache(Map<String, String> threadCache) {
    this.threadCache = threadCache;
  }


  protected abstract void write_args(TProtocol protocol) throws TException;

  public T getResult() throws Exception {
    // Returns null here; subclasses override it to decode frameBuffer.
    return null;
  }

  protected boolean isFinished() {
    return isFinished;
  }

  public void setFinished(boolean isFinished) {
    this.isFinished = isFinished;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getSequenceId() {
    return sequenceId;
  }

  public TAsyncClient getClient() {
    return client;
  }

  public TTransport getTransport() {
    return transport;
  }

  public boolean hasTimeout() {
    return timeout > 0;
  }

  public long getTimeoutTimestamp() {
    // Example: a timeout of 3000 ms and a start of 1000 give a deadline of 4000.
    return timeout + startTime;
  }

  public void setProcessContext(ProcessContext processContext) {
    this.processContext = processContext;
  }

  public void setMethodCallback(AsyncMethodCallback<T> methodCallback) {
    this.callback = methodCallback;
  }

  public ByteBuffer getSizeBuffer() {
    return sizeBuffer;
  }

  public void setFrameBuffer(ByteBuffer frameBuffer) {
    this.frameBuffer = frameBuffer;
  }

  protected ByteBuffer getFrameBuffer() {
    return frameBuffer;
  }

  public ByteBuffer getWriteSizeBuffer() {
    return writeSizeBuffer;
  }

  public ByteBuffer getWriteFrameBuffer() {
    return writeFrameBuffer;
  }

  public AsyncMethodCallback<T> getCallback() {
    return this.callback;
  }

  /**
   * 设置当前状态
   */
  public void setState(State state) {
    this.state = state;
  }

  /**
   * 获取当前状态
   */
  public State getState() {
    return this.state;
  }


  public void prepareMethodCall() throws TException {
    // 添加线程上下文头信息，实现domain数据传递过程。
    ContextHelper.addHeaders(threadCache);
    TMemoryBuffer memoryBuffer = new TMemoryBuffer(INITIAL_MEMORY_BUFFER_SIZE);
    TProtocol protocol = protocolFactory.getProtocol(memoryBuffer);
    write_args(protocol);

    // Wraps a fixed 4-byte array, ready to receive the response's size prefix.
    sizeBuffer = ByteBuffer.wrap(sizeBufferArray);
    int length = memoryBuffer.length();
    // The memory buffer's array can be longer than what was written, so only the first length
    // bytes form the frame.
    writeFrameBuffer = ByteBuffer.wrap(memoryBuffer.getArray(), 0, length);
    // The frame length is encoded into the 4-byte prefix sent ahead of the frame.
    TFramedTransport.encodeFrameSize(length, writeSizeBufferArray);
    writeSizeBuffer = ByteBuffer.wrap(writeSizeBufferArray);
    if (processContext == null) {
      // 客户端统计上下文，服务名和方法名取自消息名 "service:method"，无 ":" 时只有方法名 (如 pushInit)
      String name = new TBinaryProtocol(new TMemoryInputTransport(memoryBuffer.getArray(), 0, length)).readMessageBegin().name;
      processContext = new ProcessContext(null, null, null);
      processContext.setSide(Constants.Side.CLIENT);
      processContext.setServiceName(name.indexOf(':') < 0 ? null : StringUtils.substringBefore(name, ":"));
      processContext.setMethodName(name.substring(name.lastIndexOf(':') + 1));
    }
  }

  /**
   * Fires the statistic of this call; the addresses are taken from the connection.
   */
  private void fireStatistic(Constants.Phase phase) {
    // Addresses are filled in at most once, on the first statistic fired while the context has no
    // remote address, and only for a nonblocking socket.
    if (processContext != null && processContext.getRemoteAddress() == null && transport instanceof TNonblockingSocket) {
      Socket socket = ((TNonblockingSocket) transport).getSocketChannel().socket();
      processContext.setLocalAddress((InetSocketAddress) socket.getLocalSocketAddress());
      processContext.setRemoteAddress((InetSocketAddress) socket.getRemoteSocketAddress());
    }
    StatisticHandler.getInstance().fire(processContext, phase);
  }

  public void onError(Exception exception) {
    LOGGER.error("process method call fail.", exception);

    // The client is told first, then the callback, then the statistic fires; the state becomes
    // ERROR last.
    client.onError(exception);
    if (null != callback) {
      callback.onError(exception);
    }
    fireStatistic(Constants.Phase.FAIL);
    state = State.ERROR;
  }


  @SuppressWarnings("unchecked")
  protected void cleanUpAndFirePushCallback(String methodName) throws Exception {
    state = State.READING;
    final TAsyncPushMethodCall<T> pushMethodCall =
        (TAsyncPushMethodCall<T>) client.getPushMethodCallMap().get(methodName);
    // A push whose name has no registered call is dropped, though the statistic still fires.
    if (pushMethodCall != null) {
      pushMethodCall.setFrameBuffer(frameBuffer);
      // The result is decoded here on the calling thread, before a later frame can replace
      // frameBuffer; only the callback itself runs on the push thread.
      final T result = pushMethodCall.getResult();
      PUSH_CALLBACKS.execute(new Runnable() {
        @Override
        public void run() {
          try {
            pushMethodCall.callback.onComplete(result);
          } catch (Exception e) {
            LOGGER.error("push callback fail.", e);
          }
        }
      });
    }
    fireStatistic(Constants.Phase.AFTER);
  }

  protected void cleanUpAndFireCallback() throws Exception {
    // Marked finished before the callback, so the manager drops the call from its timeout watch
    // even if onComplete throws; in that case client.onComplete and the statistic are skipped and
    // transition reports the exception through onError.
    isFinished = true;
    state = State.READING;
    if (null != callback) {
      LOGGER.debug(callback + " is called");
      callback.onComplete(getResult());
    }
    client.onComplete();
    fireStatistic(Constants.Phase.AFTER);
  }

}
