/*
 * Dispatches each incoming message on a ProcessContext: it reads the message header once, records
 * the sequence id, then takes one of three paths. A type-6 message goes to every registered async
 * processor whose pushMap has entries; an unknown service gets a TApplicationException reply; any
 * other message has its service prefix stripped and is handed to that service's processor. The
 * consumed header is replayed through StoredMessageProtocol, so the chosen processor can call
 * readMessageBegin as if nothing had been read. Statistics fire before dispatch on the broadcast
 * and normal paths, not on the error path.
 */
package org.apache.thrift;

import com.torrinex.rtp.core.Constants;
import com.torrinex.rtp.core.process.ProcessContext;
import com.torrinex.rtp.core.statistic.StatisticHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TMultiplexedProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolDecorator;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.server.AbstractNonblockingServer;

/**
 * Routes "service:method" messages to the processor registered under that service name. Being a
 * TAsyncProcessor makes the nonblocking server build AsyncFrameBuffers.
 */
public class TMultiplexedProcessor implements TProcessor, TAsyncProcessor {

  /**
   * A concurrent map so registerProcessor can run while requests are being dispatched.
   */
  private final Map<String, TProcessor> SERVICE_PROCESSOR_MAP = new ConcurrentHashMap<String, TProcessor>();

  /**
   * A null processor removes the service.
   */
  public void registerProcessor(String serviceName, TProcessor processor) {
    if (processor == null) {
      SERVICE_PROCESSOR_MAP.remove(serviceName);
    } else {
      SERVICE_PROCESSOR_MAP.put(serviceName, processor);
    }
  }

  public boolean process(ProcessContext context) throws Exception {
    TProtocol in = context.getInputProtocol();
    TMessage message = in.readMessageBegin();
    context.setSeqId(message.seqid);

    // the multiplexed protocol leaves the "start pushes" message without a service name
    if (message.type == 6) {
      // The header is kept as read, name included, since this message carries no service prefix.
      context.setInputProtocol(new StoredMessageProtocol(in, message));
      context.setMethodName(message.name);
      StatisticHandler.getInstance().fire(context, Constants.Phase.BEFORE);
      for (TProcessor processor : SERVICE_PROCESSOR_MAP.values()) {
        // The same context goes to each matching processor in turn, and it is completed once below
        // after all of them have run.
        if (processor instanceof TBaseAsyncProcessor && !((TBaseAsyncProcessor<?>) processor).pushMap.isEmpty()) {
          processor.process(context);
        }
      }
      context.complete();
      return true;
    }

    // With separator ":", the name "calc:add" gives index 4, service "calc" and method "add"; a
    // name without the separator leaves actualProcessor null.
    int index = message.name.indexOf(TMultiplexedProtocol.SEPARATOR);
    TProcessor actualProcessor = null;
    if (index >= 0) {
      context.setServiceName(message.name.substring(0, index));
      actualProcessor = SERVICE_PROCESSOR_MAP.get(context.getServiceName());
    }
    if (actualProcessor == null) {
      // The argument struct and message end are consumed before the exception reply is written
      // with the original name and seqid.
      TProtocolUtil.skip(in, TType.STRUCT);
      in.readMessageEnd();
      TApplicationException x = new TApplicationException(TApplicationException.UNKNOWN_METHOD,
          "Service name not found: '" + message.name + "'");
      TProtocol out = context.getOutputProtocol();
      out.writeMessageBegin(new TMessage(message.name, TMessageType.EXCEPTION, message.seqid));
      x.write(out);
      out.writeMessageEnd();
      // The flush pushes the framed reply through to the output buffer before complete() queues it
      // for sending.
      out.getTransport().flush();
      context.complete();
      return true;
    }

    String methodName = message.name.substring(index + TMultiplexedProtocol.SEPARATOR.length());
    context.setMethodName(methodName);
    // The rebuilt header carries the bare method name, which is what a service processor looks its
    // functions up by.
    context.setInputProtocol(new StoredMessageProtocol(in, new TMessage(methodName, message.type, message.seqid)));
    StatisticHandler.getInstance().fire(context, Constants.Phase.BEFORE);
    return actualProcessor.process(context);
  }

  @Override
  public boolean process(TProtocol in, TProtocol out) throws TException {
    // requests come through process(ProcessContext)
    return false;
  }

  @Override
  public void process(AbstractNonblockingServer.AsyncFrameBuffer fb) throws TException {
    // Called by the nonblocking server for each frame; invoke builds a ProcessContext and passes
    // it to the processor.
    fb.invoke();
  }

  private static class StoredMessageProtocol extends TProtocolDecorator {
    private final TMessage messageBegin;

    StoredMessageProtocol(TProtocol protocol, TMessage messageBegin) {
      super(protocol);
      this.messageBegin = messageBegin;
    }

    @Override
    public TMessage readMessageBegin() throws TException {
      // Returns the stored header instead of reading again, because process already consumed the
      // real header bytes.
      return messageBegin;
    }
  }
}
