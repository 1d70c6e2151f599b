/*
 * Dispatches one incoming message by its name and type: type 6 starts every registered push
 * function, type 5 starts the push function of that name, and any other type starts the process
 * function of that name. Unknown names and argument decoding errors are answered at once with a
 * TApplicationException reply. Before dispatch a BEFORE statistic event is built and the client's
 * host:port is stored through ContextHelper. Push branches complete the context themselves, while
 * a normal call is completed by its reply, as AsyncProcessFunction.sendResponse does.
 */
package org.apache.thrift;

import com.torrinex.rtp.core.Constants;
import com.torrinex.rtp.core.ContextHelper;
import com.torrinex.rtp.core.process.ProcessContext;
import com.torrinex.rtp.core.statistic.StatisticEvent;
import com.torrinex.rtp.core.statistic.StatisticHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.async.AsyncMethodCallback;
import org.apache.thrift.async.AsyncPushMethodCallback;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TBaseAsyncProcessor<I> implements TProcessor {
	  protected final Logger LOGGER = LoggerFactory.getLogger(getClass().getName());

	  final I iface;
	  final Map<String,  AsyncProcessFunction<I, ? extends  TBase,?>> processMap;
	  final Map<String,  AsyncPushFunction<I, ? extends  TBase,?>> pushMap;

	  public Map<String,  AsyncProcessFunction<I, ? extends  TBase,?>> getProcessMapView() {
	    return Collections.unmodifiableMap(processMap);
	  }

	  public TBaseAsyncProcessor(I iface,
	                             Map<String,  AsyncProcessFunction<I, ? extends  TBase, ?>>  processMap ,
	                             Map<String,  AsyncPushFunction<I, ? extends  TBase, ?>>  pushMap ) {
	    this.iface = iface;
	    // Null maps become empty ones so lookups in process simply find nothing.
	    this.processMap = processMap == null? new HashMap<String, AsyncProcessFunction<I,? extends TBase,?>>():processMap;
	    this.pushMap = pushMap == null? new HashMap<String, AsyncPushFunction<I,? extends TBase,?>>():pushMap;
	  }

	  public boolean process(ProcessContext processContext) throws Exception {
	    TProtocol in = processContext.getInputProtocol();
	    TProtocol out = processContext.getOutputProtocol();
	    TMessage msg = in.readMessageBegin();
	    LOGGER.debug("TMessage name is "+msg.name);
	    // Both maps are consulted up front; which result matters depends on the message type.
	    AsyncProcessFunction fn = processMap.get(msg.name);
	    AsyncPushFunction pn = pushMap.get(msg.name);
	    
	    boolean triggerAllPush = false;
	    //通知特殊的消息 (type 6: trigger all push functions)
	    if ( msg.type == 6){
	    	triggerAllPush = true;
	    }else
	    //如果是特定方法的push消息 (type 5)
	    	if (msg.type == 5 && pn == null ||
	    			msg.type != 5 && fn == null){
	    	// The unread argument struct is skipped so the input is positioned for readMessageEnd.
	    	TProtocolUtil.skip(in, TType.STRUCT);
	    	in.readMessageEnd();
	    	TApplicationException x = new TApplicationException(TApplicationException.UNKNOWN_METHOD, "Invalid method name: '"+msg.name+"'");
	    	out.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, msg.seqid));
	    	x.write(out);
	    	out.writeMessageEnd();
	    	out.getTransport().flush();
	    	processContext.complete();
	    	return true;
	    }

	    @SuppressWarnings("rawtypes")
	    TBase args = null;
	    try {
	    	// For type 6 no arguments are read, so every push function is started with null args.
	    	if (!triggerAllPush){
			    if (msg.type == 5){
			    	args = (TBase) pn.getEmptyArgsInstance();
			    }else{
			    	args = (TBase) fn.getEmptyArgsInstance();
			    }
			    args.read(in);	    		
	    	}
	    } catch (TProtocolException e) {
	      in.readMessageEnd();
	      TApplicationException x = new TApplicationException(TApplicationException.PROTOCOL_ERROR, e.getMessage());
	      out.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, msg.seqid));
	      x.write(out);
	      out.writeMessageEnd();
	      out.getTransport().flush();
	      processContext.complete();
	      return true;
	    }
	    in.readMessageEnd();
	    StatisticEvent clientEvent = StatisticHandler.getInstance().createStatisticEvent(Constants.Phase.BEFORE, 
	    		Constants.Side.SERVER, processContext);
	    // The token has the form host:port, taken from the target of the event.
	    ContextHelper.setClientToken(clientEvent.getTargetHost() + ":" + clientEvent.getTargetPort());
	    
	    if (triggerAllPush) {	    	
	    	for (Map.Entry<String, AsyncPushFunction<I, ? extends TBase, ?>> entry : pushMap.entrySet()) {
				LOGGER.debug("invoke pushFunction : " + entry.getKey());
				AsyncPushFunction push = entry.getValue();
				final AsyncPushMethodCallback callback = push.getPushMethodCallback(processContext);
				// A push function that throws is logged and reported to its own callback, and the
				// loop goes on to the rest.
				try {
					push.start(iface, args, callback);
				} catch (Exception e) {
					LOGGER.warn("trigger {} fail.", callback, e);
					callback.onError(e);
				}
			}
	    	processContext.complete();
	    }else if (msg.type == 5) {
	    	final AsyncPushMethodCallback callback = pn
					.getPushMethodCallback(processContext);
			try {
				pn.start(iface, args, callback);
			} catch (Exception e) {
				LOGGER.warn("call push {} fail.", callback, e);
				callback.onError(e);
			}
			processContext.complete();
		}else {
			final AsyncMethodCallback callback = fn.getResultHandler(processContext);
			// Exceptions from start go to the callback's onError instead of propagating, so
			// process still returns true.
			try {
				fn.start(iface, args, callback);
			} catch (Exception e) {
				LOGGER.warn("call {} fail.", callback, e);
				callback.onError(e);
			}
		}
	    return true;
	  }

  @Override
  public boolean process(TProtocol in, TProtocol out) throws TException {
    // Only the ProcessContext overload dispatches; this one reads nothing and returns false.
    return false;
  }

  private void cleanReadPushinitPacket(TProtocol iprot) throws TException{
    // Consumes one struct by skipping each field until STOP, discarding its content.
    iprot.readStructBegin();
    while (true)
    {
      TField schemeField = iprot.readFieldBegin();
      if (schemeField.type == TType.STOP) { 
        break;
      }
      switch (schemeField.id) {
        default:
          TProtocolUtil.skip(iprot, schemeField.type);
          iprot.readFieldEnd();
          break;
      }
    }
    iprot.readStructEnd();
  }
}
