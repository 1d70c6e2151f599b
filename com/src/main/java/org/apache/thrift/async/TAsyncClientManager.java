/*
 * Runs one daemon selector thread that drives every submitted async call through connect, write
 * and read over nonblocking sockets. call() hands a call over and wakes the selector. Each loop
 * round waits on the selector no longer than the nearest deadline, handles ready keys according to
 * each call's state, fails calls past their deadline, then registers newly queued calls. A call is
 * found from its selection key through the key's attachment or, for push calls, through a weak map
 * keyed by the selection key. The map lets a connection keep receiving pushed frames after the
 * attachment has been cleared.
 */
package org.apache.thrift.async;

import com.torrinex.rtp.async.client.AsyncClientManager;
import com.torrinex.rtp.core.ContextHelper;
import com.torrinex.rtp.utils.HexUtils;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.SelectorProvider;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.StringUtils;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TMemoryInputTransport;
import org.apache.thrift.transport.TNonblockingSocket;
import org.apache.thrift.transport.TNonblockingTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>TAsyncClientManager</code> handles all requests for all async clients
 * created with a single instance of this class.
 *
 */
public class TAsyncClientManager extends AsyncClientManager<TNonblockingTransport> {
  private static final Logger LOGGER = LoggerFactory.getLogger(TAsyncClientManager.class);

  /**
   * The single thread that owns the selector; registration, I/O and timeout handling for this
   * manager all happen on it.
   */
  private final SelectThread selectThread;

  /**
   * Most recent push call passed to call(); read and written only through the synchronized
   * accessors below.
   */
  private TAsyncPushMethodCall<?> lastPushCall;
  /**
   * Lets transitionMethods find a push call after its key's attachment has been cleared; weak keys
   * let an entry go once the selection key is no longer referenced elsewhere.
   */
  private Map<SelectionKey, TAsyncPushMethodCall<?>> cachedPushMethodCall = Collections
      .synchronizedMap(new WeakHashMap<SelectionKey, TAsyncPushMethodCall<?>>());

  /**
   * The thread starts at once, so calls can be submitted as soon as construction returns; as a
   * daemon it does not keep the JVM alive.
   */
  public TAsyncClientManager() {
    this.selectThread = new SelectThread();

    this.selectThread.start();
  }

  /**
   * 提交一个请求，并唤醒SelectThread持有的Selector进行处理。
   */
  @Override
  public void call(TAsyncMethodCall<?> method) throws TException {
    // select thread已被关闭
    if (!isRunning()) {
      // Only the select thread registers queued calls, so once it has ended the call is refused
      // rather than accepted.
      throw new TException("SelectThread is not running");
    }

    super.call(method);

    // Each push call submitted replaces the previously remembered one.
    if (method instanceof TAsyncPushMethodCall) {
      setLastPushCall((TAsyncPushMethodCall) method);
    }
    // The selector may be blocked in select() with no deadline; waking it lets the loop reach
    // startPendingMethods without waiting for I/O or a timeout.
    selectThread.getSelector().wakeup();
  }

  /**
   * 关闭TAsyncClientManager
   */
  @Override
  public void stop() {
    // Only asks the loop to end; the thread closes the selector itself after its current round,
    // and stop() does not wait for that.
    selectThread.finish();
  }

  public boolean isRunning() {
    // Becomes false once run() has returned, for example after finish() and the wakeup that
    // follows it.
    return selectThread.isAlive();
  }

  private class SelectThread extends Thread {

    private Selector selector;

    private volatile boolean running;
    /**
     * Calls waiting on a deadline, earliest deadline first, so the loop can read first() and stop
     * scanning at the first unexpired call; used only by this thread.
     */
    private final TreeSet<TAsyncMethodCall<?>> timeoutWatchSet =
        new TreeSet<TAsyncMethodCall<?>>(new TAsyncMethodCallTimeoutComparator());

    public SelectThread() {
      try {
        this.selector = SelectorProvider.provider().openSelector();
      } catch (IOException e) {
        LOGGER.error("can't init selector.", e);
      }
      this.running = true;
      this.setName("TAsyncClientManager#SelectorThread " + this.getId());
      this.setDaemon(true);
    }

    public Selector getSelector() {
      return this.selector;
    }

    public void finish() {
      // Volatile so the select thread sees the change; the wakeup makes a blocked select() return
      // so the loop condition is checked promptly.
      this.running = false;
      selector.wakeup();
    }

    @Override
    public void run() {
      while (running) {
        try {
          try {
            // Example: with the earliest deadline at 10500 ms and the time now at 10200 ms, select
            // waits at most 300 ms; a deadline already reached uses selectNow, because select(0)
            // would block without limit.
            if (timeoutWatchSet.size() == 0) {
              selector.select();
            } else {
              long nextTimeout = timeoutWatchSet.first().getTimeoutTimestamp();
              long selectTime = nextTimeout - System.currentTimeMillis();
              if (selectTime > 0) {
                selector.select(selectTime);
              } else {
                selector.selectNow();
              }
            }
          } catch (IOException e) {
            LOGGER.error("Caught IOException in TAsyncClientManager!", e);
          }
          try {
            // A failure while handling this round's ready keys is dropped so it cannot end the
            // loop; timeouts and new registrations below still run.
            transitionMethods();
          } catch (Exception e) {
            // 即使有错也好，不能让SelectThread异常结束，影响后续task执行。
          }
          timeoutMethods();
          startPendingMethods();
        } catch (Exception exception) {
          LOGGER.error("Ignoring uncaught exception in SelectThread", exception);
        }
      }

      try {
        selector.close();
      } catch (IOException ex) {
        LOGGER.warn("Could not close selector. This may result in leaked resources!", ex);
      }
    }

    /**
     * 以read,write,connect完成事件驱动，进行回调处理，此回调处理在SelectThread线程内。
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void transitionMethods() throws Exception {
      try {
        // The selector never removes keys from its selected set by itself, so each key is removed
        // before handling or it would be handled again next round.
        Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
        while (keys.hasNext()) {
          SelectionKey key = keys.next();
          keys.remove();
          if (!key.isValid()) {
            continue;
          }
          TAsyncMethodCall<?> methodCall = (TAsyncMethodCall<?>) key.attachment();

          if (null == methodCall) {
            // The attachment is cleared once a call completes, so push calls are looked up here to
            // give later pushed frames on the same connection a call to decode them.
            methodCall = cachedPushMethodCall.get(key);
            if (null == methodCall) {
              LOGGER.error("Current method is NULL,may be the server is closed!");
              // An empty interest set stops the selector from reporting this key again, since no
              // call is left to handle it.
              key.interestOps(0);
              continue;
            }
          }
          try {
            transition(key, methodCall);
          } catch (Exception e) {
            // transition 已把错误交给该调用，继续处理其余就绪的键
          } finally {
            // 应答带回的上下文头只给它的回调，不带到本线程之后发起的请求
            ContextHelper.clear();
          }

          // A completed or failed call leaves the timeout watch so it is not later reported as
          // timed out.
          if (methodCall.isFinished() || methodCall.getClient().hasError()) {
            timeoutWatchSet.remove(methodCall);
          }
        }

      } catch (ClosedSelectorException e) {
        LOGGER.error("Caught ClosedSelectorException in TAsyncClientManager!", e);
      }
    }


    /*
     * 检测是否有当前要执行的操作已经超时
     */
    private void timeoutMethods() {
      Iterator<TAsyncMethodCall<?>> iterator = timeoutWatchSet.iterator();
      long currentTime = System.currentTimeMillis();
      while (iterator.hasNext()) {
        TAsyncMethodCall<?> methodCall = iterator.next();
        // The set is sorted by deadline, so the first call not yet due means every later one is
        // not due either.
        if (currentTime < methodCall.getTimeoutTimestamp()) {
          break;
        }
        // Removed before onError, so even if the error path throws, the call is no longer watched.
        iterator.remove();
        methodCall.onError(new TimeoutException(
            "Operation " + methodCall.getClass() + " timed out after " + (currentTime - methodCall.getStartTime()) + " ms."));
      }
    }


    /*
     * 将每次有新的数据需要发送或者有新的method需要接收，统一在这里进行注册到当前Selector。
     */
    private void startPendingMethods() {
      TAsyncMethodCall<?> methodCall;
      // Drains every queued call in one pass; a failure with one call goes to that call's onError
      // and the remaining calls are still started.
      while ((methodCall = pendingCalls.poll()) != null) {
        try {
          startSelector(selector, methodCall);
          // 注册完成后添加超时管理
          TAsyncClient client = methodCall.getClient();
          // Calls whose client has no timeout, or whose client is already in error, are never
          // watched.
          if (client.hasTimeout() && !client.hasError()) {
            timeoutWatchSet.add(methodCall);
          }
        } catch (Exception exception) {
          LOGGER.warn("Caught exception in TAsyncClientManager!", exception);
          methodCall.onError(exception);
        }
      }
    }
  }

  /**
   * 获取最后一次请求的对象
   */
  public synchronized TAsyncPushMethodCall<?> getLastPushCall() {
    return this.lastPushCall;
  }

  /**
   * 设置最近一次请求的对象
   */
  public synchronized void setLastPushCall(TAsyncPushMethodCall<?> lastPushCall) {
    this.lastPushCall = lastPushCall;
  }

  /**
   * Orders by deadline, then by sequence id; the tie-break matters because a TreeSet treats a
   * comparison of 0 as a duplicate and would keep only one of two calls with equal deadlines.
   * Example: equal deadlines with ids 7 and 9 compare as -2.
   */
  private static class TAsyncMethodCallTimeoutComparator implements Comparator<TAsyncMethodCall<?>>, Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public int compare(TAsyncMethodCall<?> left, TAsyncMethodCall<?> right) {
      if (left.getTimeoutTimestamp() == right.getTimeoutTimestamp()) {
        return (int) (left.getSequenceId() - right.getSequenceId());
      } else {
        return (int) (left.getTimeoutTimestamp() - right.getTimeoutTimestamp());
      }
    }

  }

  @Override
  public TNonblockingTransport getTransport(String url) throws IOException {
    int index = url.indexOf("://");
    if (index > 0) {
      index = index + 3;
      url = url.substring(index);
    }
    String[] hostAndPort = StringUtils.split(url, ":");
    return new TNonblockingSocket(hostAndPort[0], Integer.valueOf(hostAndPort[1]));
  }

  /**
   * 注册到通道，因为 SelectionKey.OP_WRITE表示写请求发送 SelectionKey.OP_READ才能表示接收响应
   * 所以先送后收，在write完成后面就需要一步read操作。
   *
   * 注意当前运行在SelectThread线程
   */
  public void startSelector(Selector sel, TAsyncMethodCall<?> methodCall) throws Exception {
    TNonblockingTransport transport = (TNonblockingTransport) methodCall.transport;
    SelectionKey key;
    // An open transport needs no connect, so writing starts at once; registering for OP_READ first
    // yields the key, which doWriting switches to OP_WRITE if the request does not go out in one
    // write.
    if (transport.isOpen()) {
      // 如果已经连接是可以直接写数据，写完又转成read模式
      // methodCall作为attachment附着到SelectionKey中去，在SelectThread里面又取出。
      methodCall.setState(TAsyncMethodCall.State.READING);
      key = transport.registerSelector(sel, SelectionKey.OP_READ);
      doWriting(key, methodCall);
    } else {
      methodCall.setState(TAsyncMethodCall.State.CONNECTING);
      key = transport.registerSelector(sel, SelectionKey.OP_CONNECT);
      // startConnect returning true means the connection completed at once, so no OP_CONNECT event
      // will come and the write must start here; otherwise doConnecting continues when the
      // selector reports the connect.
      if (transport.startConnect()) {
        doWriting(key, methodCall);
      }
    }
    // 已写完的 oneway 调用已结束，不再附着
    if (!methodCall.isFinished()) {
      key.attach(methodCall);
    }
    // 如果当前是push message请求，则需要缓存一份给SelectThread用
    if ((methodCall instanceof TAsyncPushMethodCall)) {
      // Cached whether or not the call is attached, so transitionMethods can still map this key to
      // the push call.
      cachedPushMethodCall.put(key, (TAsyncPushMethodCall<?>) methodCall);
    }
  }

  /**
   * Let to first write transition
   */
  private void registerForFirstWrite(SelectionKey key, TAsyncMethodCall<?> methodCall) throws IOException {
    methodCall.setState(TAsyncMethodCall.State.WRITING);
    key.interestOps(SelectionKey.OP_WRITE);
  }

  /**
   * 按当前状态执行连接、写或读操作。
   */
  protected void transition(SelectionKey key, TAsyncMethodCall<?> methodCall) throws Exception {
    // A cancelled key cannot be used for I/O, so the call is failed instead of advanced.
    if (!key.isValid()) {
      key.cancel();
      methodCall.onError(new TTransportException("Selection key not valid!")); // 添加onError后通知上层
      return;
    }
    TAsyncMethodCall.State state = methodCall.getState();
    try {
      switch (state) {
        case CONNECTING:
          doConnecting(key, methodCall);
          break;
        case WRITING:
          doWriting(key, methodCall);
          break;
        case READING:
          doReading(key, methodCall);
          break;
        default:
          throw new IllegalStateException("Method call in state " + state
              + " but selector called transition method. Seems like a bug...");
      }
    } catch (Exception e) {
      LOGGER.error(e.getMessage());
      // Cancelling and detaching stops this failed call from being selected again; the wrapped
      // rethrow only reaches transitionMethods, which ignores it because onError has already been
      // called.
      key.cancel();
      key.attach(null); // if key has calceled remove it.
      methodCall.onError(e);
      throw new Exception(e);
    }
  }

  private void doReading(SelectionKey key, TAsyncMethodCall<?> methodCall) throws Exception {
    ByteBuffer sizeBuffer = methodCall.getSizeBuffer();
    TNonblockingTransport transport = (TNonblockingTransport) methodCall.transport;
    // A negative count means the peer closed the connection.
    if (transport.read(sizeBuffer) < 0) {
      throw new IOException("Read call frame size failed");
    }

    // The 4-byte size prefix may arrive over several reads; until it is complete the call waits
    // for the next OP_READ.
    if (sizeBuffer.remaining() > 0) {
      return;
    }

    ByteBuffer frameBuffer = methodCall.getFrameBuffer();
    // A null buffer means this is the first frame, and a buffer with nothing left is the previous
    // frame already delivered; either way a new buffer is sized from the prefix, e.g. a prefix
    // decoding to 120 allocates 120 bytes.
    if (frameBuffer == null || frameBuffer.remaining() <= 0) {
      int frameSize = TFramedTransport.decodeFrameSize(sizeBuffer.array());
      LOGGER.debug("transport " + transport + " doReadingResponseSize frameSize = " + frameSize);
      if (frameSize > 0) {
        // 建立or重置已经处理掉的Buffer
        methodCall.setFrameBuffer(ByteBuffer.allocate(frameSize));
      }
    }

    frameBuffer = methodCall.getFrameBuffer();
    if (transport.read(frameBuffer) < 0) {
      throw new IOException("Read call frame failed");
    }
    if (frameBuffer.remaining() > 0) {
      return;
    }

    // Rewound so the next frame on this connection, such as a later push, reads its size prefix
    // from the first byte.
    sizeBuffer.rewind();
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("doReadingResponseBody.FrameBuffer {}.", HexUtils.toHexString(frameBuffer.array()));
    }
    TMemoryInputTransport memoryTransport = new TMemoryInputTransport(frameBuffer.array());
    // 只看消息类型，不经客户端协议读头，过滤器在读结果时只运行一次
    TProtocol prot = new TBinaryProtocol(memoryTransport);

    TMessage msg = null;
    try {
      // If the header cannot be parsed, msg stays null and the frame is handled as an ordinary
      // response.
      msg = prot.readMessageBegin();
    } catch (TException e) {
      LOGGER.error("faild to read msg:" + e);
    }

    if (null != msg) {
      LOGGER.debug("fun name " + msg.toString());
      // message type 5 marks a server push
      if (msg.type == 5) {
        // The key keeps its attachment, so further pushed frames on this connection reach this
        // call again.
        methodCall.cleanUpAndFirePushCallback(msg.name);
        return;
      }
    }

    // Detached before the callback so the key no longer leads to this completed call.
    key.attach(null);
    methodCall.cleanUpAndFireCallback();
  }

  private void doWriting(SelectionKey key, TAsyncMethodCall<?> methodCall) throws Exception {
    ByteBuffer writeSizeBuffer = methodCall.getWriteSizeBuffer();
    TNonblockingTransport transport = (TNonblockingTransport) methodCall.transport;
    if (transport.write(writeSizeBuffer) < 0) {
      throw new IOException("Write call frame size failed");
    }
    LOGGER.debug("writeFrameSize remain() is {}", writeSizeBuffer.remaining());
    // A partial write keeps OP_WRITE interest; the next writable event continues from the buffer's
    // current position.
    if (writeSizeBuffer.remaining() > 0) {
      methodCall.setState(TAsyncMethodCall.State.WRITING);
      key.interestOps(SelectionKey.OP_WRITE);
      return;
    }

    ByteBuffer writeFrameBuffer = methodCall.getWriteFrameBuffer();
    if (transport.write(writeFrameBuffer) < 0) {
      throw new IOException("Write call frame failed");
    }
    LOGGER.debug("writeFrameBuffer remain() is {}", writeFrameBuffer.remaining());
    if (writeFrameBuffer.remaining() > 0) {
      methodCall.setState(TAsyncMethodCall.State.WRITING);
      key.interestOps(SelectionKey.OP_WRITE);
      return;
    }

    LOGGER.debug("client write requst completely!");
    if (methodCall.isOneway) {
      // for oneway method, we have no response
      // cleanup call now
      key.interestOps(SelectionKey.OP_READ);
      key.attach(null);
      methodCall.cleanUpAndFireCallback();
    } else {
      // 已经写完，需要读等待接收。
      methodCall.setState(TAsyncMethodCall.State.READING);
      // Rewound so the response's size prefix is read from the first byte even if this buffer was
      // filled before.
      methodCall.getSizeBuffer().rewind();
      key.interestOps(SelectionKey.OP_READ);
    }
  }


  private void doConnecting(SelectionKey key, TAsyncMethodCall<?> methodCall) throws IOException {
    TNonblockingTransport transport = (TNonblockingTransport) methodCall.transport;
    // Being selected for OP_CONNECT without a completed connection counts as a failure, which
    // transition passes to onError.
    if (!key.isConnectable() || !transport.finishConnect()) {
      throw new IOException("not connectable or finishConnect returned false after we got an OP_CONNECT");
    }
    registerForFirstWrite(key, methodCall);
  }

}
