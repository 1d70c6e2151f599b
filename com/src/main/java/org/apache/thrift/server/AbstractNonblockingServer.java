/*
 * Runs a Thrift server on nonblocking sockets: subclasses start select threads, and each
 * connection's FrameBuffer cycles through reading a 4-byte size, reading the frame, waiting while
 * it is processed, then reading again. Full frames go to requestInvoke, possibly on another
 * thread. When processing ends, responseReady queues the reply and has the owning select thread
 * update interest ops, since interest changes are made on that thread. Pushes share the reply
 * queue, so replies and pushes go out in queue order. serve starts the threads, listens, blocks
 * until shutdown and then closes the listener.
 */
package org.apache.thrift.server;

import com.torrinex.rtp.core.ContextHelper;
import com.torrinex.rtp.core.process.ProcessContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.SelectorProvider;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.thrift.TByteArrayOutputStream;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TIOStreamTransport;
import org.apache.thrift.transport.TMemoryInputTransport;
import org.apache.thrift.transport.TNonblockingServerTransport;
import org.apache.thrift.transport.TNonblockingSocket;
import org.apache.thrift.transport.TNonblockingTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the nonblocking servers (TThreadedSelectorServer of the jar runs on it). Besides the
 * request/response cycle, a frame buffer writes push frames queued from any thread.
 */
public abstract class AbstractNonblockingServer extends TServer {
  protected final Logger LOGGER = LoggerFactory.getLogger(getClass().getName());

  public static abstract class AbstractNonblockingServerArgs<T extends AbstractNonblockingServerArgs<T>> extends AbstractServerArgs<T> {
    /**
     * A frame size above this, 256 MiB by default, makes read close the connection.
     */
    public long maxReadBufferBytes = 256 * 1024 * 1024;

    public AbstractNonblockingServerArgs(TNonblockingServerTransport transport) {
      super(transport);
      // Framed transport is the default because read expects a 4-byte length prefix on every
      // frame.
      transportFactory(new TFramedTransport.Factory());
    }
  }

  final long MAX_READ_BUFFER_BYTES;

  public AbstractNonblockingServer(AbstractNonblockingServerArgs args) {
    super(args);
    MAX_READ_BUFFER_BYTES = args.maxReadBufferBytes;
  }

  public void serve() {
    // If starting threads or listening fails, serve returns at once; stopListening runs only after
    // waitForShutdown returns.
    if (!startThreads()) {
      return;
    }
    if (!startListening()) {
      return;
    }
    setServing(true);
    waitForShutdown();
    setServing(false);
    stopListening();
  }

  protected abstract boolean startThreads();

  protected abstract void waitForShutdown();

  protected boolean startListening() {
    try {
      serverTransport_.listen();
      return true;
    } catch (TTransportException ttx) {
      LOGGER.error("Failed to start listening on server socket!", ttx);
      return false;
    }
  }

  protected void stopListening() {
    serverTransport_.close();
  }

  protected abstract boolean requestInvoke(FrameBuffer frameBuffer);

  /**
   * Selects on a set of connections; frame buffers that changed what they wait for are handled
   * on this thread after each select.
   */
  protected abstract class AbstractSelectThread extends Thread {
    protected Selector selector;

    /**
     * Filled by other threads and drained on this thread after each select, hence the lock on the
     * set.
     */
    protected final Set<FrameBuffer> selectInterestChanges = new HashSet<FrameBuffer>();

    public AbstractSelectThread() throws IOException {
      this.selector = SelectorProvider.provider().openSelector();
    }

    public void wakeupSelector() {
      selector.wakeup();
    }

    public void requestSelectInterestChange(FrameBuffer frameBuffer) {
      synchronized (selectInterestChanges) {
        selectInterestChanges.add(frameBuffer);
      }
      // Wakes select so the change is applied without waiting for socket activity.
      selector.wakeup();
    }

    protected void processInterestChanges() {
      synchronized (selectInterestChanges) {
        for (FrameBuffer fb : selectInterestChanges) {
          fb.changeSelectInterests();
        }
        selectInterestChanges.clear();
      }
    }

    protected void handleRead(SelectionKey key) {
      FrameBuffer buffer = (FrameBuffer) key.attachment();
      // A false read means end of stream, an IO error or a bad frame size, and the connection is
      // closed.
      if (!buffer.read()) {
        cleanupSelectionKey(key);
        return;
      }
      if (buffer.isFrameFullyRead()) {
        // A false result means the frame could not be handed off for processing, so the connection
        // is dropped.
        if (!requestInvoke(buffer)) {
          cleanupSelectionKey(key);
        }
      }
    }

    protected void handleWrite(SelectionKey key) {
      FrameBuffer buffer = (FrameBuffer) key.attachment();
      if (!buffer.write()) {
        cleanupSelectionKey(key);
      }
    }

    protected void cleanupSelectionKey(SelectionKey key) {
      FrameBuffer buffer = (FrameBuffer) key.attachment();
      if (buffer != null) {
        buffer.close();
      }
      // Cancelling the key stops further selection on this channel once its transport is closed.
      key.cancel();
    }
  }

  private enum FrameBufferState {
    READING_FRAME_SIZE,
    READING_FRAME,
    // a whole frame is read and being processed
    READ_FRAME_COMPLETE,
    // processed; the select thread goes back to reading
    AWAITING_REGISTER_READ,
    AWAITING_CLOSE
  }

  /**
   * One connection: reads a frame, has it invoked, then reads the next. Replies and pushes wait
   * in one queue and are written whenever the connection is writable.
   */
  public class FrameBuffer {
    protected final TNonblockingTransport trans_;
    protected final SelectionKey selectionKey_;
    protected final AbstractSelectThread selectThread_;
    /**
     * volatile because processing threads set it in responseReady and closeLater while the select
     * thread reads it.
     */
    protected volatile FrameBufferState state_ = FrameBufferState.READING_FRAME_SIZE;
    // the frame being read, its 4 size bytes first
    protected ByteBuffer buffer_ = ByteBuffer.allocate(4);
    protected final TByteArrayOutputStream response_ = new TByteArrayOutputStream();
    protected final TProtocol outProt_;
    /**
     * A concurrent queue because replies and pushes are added from other threads while the select
     * thread writes and polls.
     */
    private final Queue<ByteBuffer> writeQueue = new ConcurrentLinkedQueue<ByteBuffer>();

    public FrameBuffer(final TNonblockingTransport trans, final SelectionKey selectionKey,
        final AbstractSelectThread selectThread) {
      trans_ = trans;
      selectionKey_ = selectionKey;
      selectThread_ = selectThread;
      outProt_ = createNewOutProt(response_);
    }

    /**
     * An output protocol of the server's factories writing frames into the given stream.
     */
    public TProtocol createNewOutProt(TByteArrayOutputStream stream) {
      // Output passes through the server's output transport factory, framed by default, so the
      // stream ends up holding whole frames ready to send.
      return outputProtocolFactory_.getProtocol(outputTransportFactory_.getTransport(new TIOStreamTransport(stream)));
    }

    /**
     * A fresh input protocol over the frame just read.
     */
    protected TProtocol createInProt() {
      // The array starts with the 4 size bytes, which the framed input transport reads as the
      // frame length.
      return inputProtocolFactory_.getProtocol(inputTransportFactory_.getTransport(new TMemoryInputTransport(buffer_.array())));
    }

    /**
     * @return false when the connection should be closed
     */
    public boolean read() {
      if (state_ == FrameBufferState.READING_FRAME_SIZE) {
        if (!internalRead()) {
          return false;
        }
        // The size bytes can arrive over several reads; until all 4 are in, keep waiting.
        if (buffer_.remaining() > 0) {
          return true;
        }
        // The absolute getInt reads the big-endian size whatever the buffer's position.
        int frameSize = buffer_.getInt(0);
        if (frameSize <= 0 || frameSize > MAX_READ_BUFFER_BYTES) {
          LOGGER.error("Read an invalid frame size of " + frameSize + ". Are you using TFramedTransport on the client side?");
          return false;
        }
        // The size is written again at the front so createInProt sees a complete frame; e.g. size
        // 100 allocates 104 bytes and leaves position 4 for the body.
        buffer_ = ByteBuffer.allocate(frameSize + 4);
        buffer_.putInt(frameSize);
        state_ = FrameBufferState.READING_FRAME;
      }
      if (state_ == FrameBufferState.READING_FRAME) {
        if (!internalRead()) {
          return false;
        }
        if (buffer_.remaining() == 0) {
          state_ = FrameBufferState.READ_FRAME_COMPLETE;
          // Drops read interest while the frame is processed; write interest stays set if frames
          // are queued.
          updateInterests();
        }
        return true;
      }
      // Reached when read is called while a frame is being processed or the connection is waiting
      // to close.
      LOGGER.error("Read was called but state is invalid (" + state_ + ")");
      return false;
    }

    /**
     * Writes queued frames until done or the socket is full.
     */
    public boolean write() {
      ByteBuffer head;
      while ((head = writeQueue.peek()) != null) {
        try {
          // A negative count is taken as the channel being closed.
          if (trans_.write(head) < 0) {
            return false;
          }
        } catch (IOException e) {
          LOGGER.warn("Got an IOException during write!", e);
          return false;
        }
        // Partial write: the rest stays at the head and OP_WRITE stays set, so the next writable
        // select resumes it.
        if (head.remaining() > 0) {
          return true;
        }
        // Only fully written buffers leave the queue, which keeps frames whole and in order.
        writeQueue.poll();
      }
      // With the queue empty, write interest is dropped so select does not keep firing on a
      // writable socket.
      updateInterests();
      return true;
    }

    /**
     * Runs on the select thread after another thread changed the state or queued a frame.
     */
    public void changeSelectInterests() {
      // closeLater only records the request; the close and key cancel happen here on the owning
      // select thread.
      if (state_ == FrameBufferState.AWAITING_CLOSE) {
        close();
        selectionKey_.cancel();
        return;
      }
      if (state_ == FrameBufferState.AWAITING_REGISTER_READ) {
        // A fresh 4-byte buffer starts the next frame, and the previous frame's buffer is dropped.
        buffer_ = ByteBuffer.allocate(4);
        state_ = FrameBufferState.READING_FRAME_SIZE;
      }
      updateInterests();
    }

    private void updateInterests() {
      // The key may already be cancelled when a queued change runs after close, and interestOps
      // would throw CancelledKeyException then.
      if (!selectionKey_.isValid()) {
        return;
      }
      boolean reading = state_ == FrameBufferState.READING_FRAME_SIZE || state_ == FrameBufferState.READING_FRAME;
      // E.g. READING_FRAME with one queued push gives OP_READ | OP_WRITE; READ_FRAME_COMPLETE with
      // an empty queue gives 0.
      selectionKey_.interestOps((reading ? SelectionKey.OP_READ : 0) | (writeQueue.isEmpty() ? 0 : SelectionKey.OP_WRITE));
    }

    public void close() {
      // Queued replies and pushes are dropped unsent.
      writeQueue.clear();
      trans_.close();
    }

    public boolean isFrameFullyRead() {
      return state_ == FrameBufferState.READ_FRAME_COMPLETE;
    }

    /**
     * The request is processed: queues what was written to response_ (nothing for oneway) and
     * goes back to reading. Any thread may call it.
     */
    public void responseReady() {
      if (response_.len() > 0) {
        // Copies the bytes because response_ is reset and reused by the next invoke while this
        // reply may still be waiting to be written.
        writeQueue.add(ByteBuffer.wrap(Arrays.copyOf(response_.get(), response_.len())));
      }
      // The state is set before the interest change so the select thread sees it and starts
      // reading again.
      state_ = FrameBufferState.AWAITING_REGISTER_READ;
      requestSelectInterestChange();
    }

    /**
     * Queues one push frame (written with createNewOutProt) for this connection, from any thread.
     */
    public void push_responseReady(TByteArrayOutputStream response) throws TException {
      // A cancelled key means the connection is gone, so the caller gets a NOT_OPEN transport
      // exception instead of a silent drop.
      if (!selectionKey_.isValid()) {
        throw new TTransportException(TTransportException.NOT_OPEN, "connection closed");
      }
      // Wraps the caller's array without copying, so bytes changed in that stream before the write
      // goes out change what is sent.
      writeQueue.add(ByteBuffer.wrap(response.get(), 0, response.len()));
      requestSelectInterestChange();
    }

    public void invoke() {
      response_.reset();
      try {
        // Synchronous processing: the reply is complete in response_ when process returns.
        processorFactory_.getProcessor(trans_).process(createInProt(), outProt_);
        responseReady();
        return;
      } catch (Throwable t) {
        LOGGER.error("Unexpected throwable while invoking!", t);
      }
      // Any throwable leads to a close, done later by the select thread.
      closeLater();
    }

    protected void closeLater() {
      state_ = FrameBufferState.AWAITING_CLOSE;
      requestSelectInterestChange();
    }

    private boolean internalRead() {
      try {
        // Fills buffer_ up to its limit; -1 for end of stream, or an IOException, means the
        // connection is finished.
        return trans_.read(buffer_) >= 0;
      } catch (IOException e) {
        LOGGER.warn("Got an IOException in internalRead!", e);
        return false;
      }
    }

    protected void requestSelectInterestChange() {
      // On the select thread the change is applied at once; from any other thread it is queued and
      // the selector woken.
      if (Thread.currentThread() == this.selectThread_) {
        changeSelectInterests();
      } else {
        this.selectThread_.requestSelectInterestChange(this);
      }
    }
  }

  /**
   * Frame buffer of async processors: each frame becomes a ProcessContext, completed by the
   * processor when its reply is written.
   */
  public class AsyncFrameBuffer extends FrameBuffer {
    public AsyncFrameBuffer(TNonblockingTransport trans, SelectionKey selectionKey, AbstractSelectThread selectThread) {
      super(trans, selectionKey, selectThread);
    }

    public void invoke() {
      response_.reset();
      try {
        // complete() on the holder calls responseReady, so the processor may finish the reply
        // later on any thread.
        ProcessContext context = new ProcessContext(createInProt(), outProt_, new ProcessContext.AsyncHolder() {
          public Object getWrapped() {
            return AsyncFrameBuffer.this;
          }

          public void complete() {
            responseReady();
          }
        });
        if (trans_ instanceof TNonblockingSocket) {
          Socket socket = ((TNonblockingSocket) trans_).getSocketChannel().socket();
          context.setLocalAddress((InetSocketAddress) socket.getLocalSocketAddress());
          context.setRemoteAddress((InetSocketAddress) socket.getRemoteSocketAddress());
          // Makes the channel reachable through ContextHelper while this invoke runs; the finally
          // block clears it.
          ContextHelper.setChannel(((TNonblockingSocket) trans_).getSocketChannel());
        }
        // Unlike FrameBuffer.invoke, responseReady is not called here; the connection stays in
        // READ_FRAME_COMPLETE until the context is completed.
        processorFactory_.getProcessor(trans_).process(context);
        return;
      } catch (Throwable t) {
        LOGGER.error("Unexpected throwable while invoking!", t);
      } finally {
        // 请求的上下文头不带到下一个请求
        ContextHelper.clear();
      }
      // Reached only after a throwable; the finally block has already cleared the context.
      closeLater();
    }
  }
}
