/*
 * Base for one named asynchronous service method: subclasses supply the empty argument struct,
 * start the call and provide the result handler, while sendResponse writes the reply. The reply
 * fires a statistic event, AFTER normally or FAIL when the message type is EXCEPTION, then writes
 * a message headed by the method name and the context's sequence id, flushes the transport and
 * completes the context.
 */
package org.apache.thrift;

import com.torrinex.rtp.core.Constants;
import com.torrinex.rtp.core.process.ProcessContext;
import com.torrinex.rtp.core.statistic.StatisticHandler;

import org.apache.thrift.async.AsyncMethodCallback;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;

public abstract class AsyncProcessFunction<I, T, R> {
	  final String methodName;

	  public AsyncProcessFunction(String methodName) {
	    this.methodName = methodName;
	  }

	  protected abstract boolean isOneway();

	  public abstract void start(I iface, T args, AsyncMethodCallback<R> resultHandler)
	      throws TException;

	  public abstract T getEmptyArgsInstance();

	  public abstract AsyncMethodCallback<?> getResultHandler(ProcessContext context);

	  public String getMethodName() {
	    return methodName;
	  }

	  /**
	   * Fires the statistic event and writes the result to the output protocol.
	   */
	  public void sendResponse(
	      ProcessContext processContext,
	      TBase result,
	      byte msgType
	  ) throws Exception {
		  
		Constants.Phase phase = Constants.Phase.AFTER;
		if (msgType == TMessageType.EXCEPTION){
			phase = Constants.Phase.FAIL;
		}   
		StatisticHandler.getInstance().fire(processContext, phase);
	    TProtocol oprot = processContext.getOutputProtocol();
	    // Echoing the request's sequence id lets the client match this reply to its call.
	    oprot.writeMessageBegin(new TMessage(getMethodName(), msgType, processContext.getSeqId()));
	    result.write(oprot);
	    oprot.writeMessageEnd();
	    oprot.getTransport().flush();
	    processContext.complete();
	  }
}
