/*
 * Base for one named server push method; subclasses start the call and supply its push callback.
 * sendResponse fires the same AFTER or FAIL statistic event as a normal reply, but serialises the
 * message into a fresh in-memory buffer through the connection's AsyncFrameBuffer and hands the
 * bytes to push_responseReady instead of writing to the context's output protocol, and it leaves
 * the context uncompleted.
 */
package org.apache.thrift;

import com.torrinex.rtp.core.Constants;
import com.torrinex.rtp.core.process.ProcessContext;
import com.torrinex.rtp.core.statistic.StatisticHandler;

import org.apache.thrift.async.AsyncPushMethodCallback;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.server.AbstractNonblockingServer;

/**
 * 主动推送函数，用于实现服务端主动推送
 * @param <I>
 * @param <T>
 * @param <R>
 */
public abstract class AsyncPushFunction<I, T, R> {
  private final String methodName;

  public AsyncPushFunction(String methodName) {
    this.methodName = methodName;
  }

  public abstract void start(I iface, T args, AsyncPushMethodCallback<R> resultHandler)
  throws TException;

  public abstract T getEmptyArgsInstance();

  public abstract AsyncPushMethodCallback<?> getPushMethodCallback(ProcessContext context);

  public String getMethodName() {
    return methodName;
  }

  /**
   * 向客户端发送响应
   */
  public void sendResponse(ProcessContext context, TBase<?,?> result , byte msgType)
	throws TException{
	  
	  Constants.Phase phase = Constants.Phase.AFTER;
		if (msgType == TMessageType.EXCEPTION){
			phase = Constants.Phase.FAIL;
		}   
		StatisticHandler.getInstance().fire(context, phase);
	  
      // The cast requires the context's async holder to wrap an AsyncFrameBuffer; any other object
      // fails with ClassCastException.
      AbstractNonblockingServer.AsyncFrameBuffer fb = (AbstractNonblockingServer.AsyncFrameBuffer) context.getAsyncHolder().getWrapped();
      TByteArrayOutputStream response = new TByteArrayOutputStream();
      TProtocol oprot = fb.createNewOutProt(response);
      oprot.writeMessageBegin(new TMessage(getMethodName(), msgType, context.getSeqId()));
      result.write(oprot);
      oprot.writeMessageEnd();
      oprot.getTransport().flush();
      fb.push_responseReady(response);
    }

}
