/*
 * Defines a one-method service, hello(name) returning a String, as an async client and an async
 * processor. On the client, hello builds a hello_call that writes a "hello" CALL message from
 * hello_args and hands it to the client manager. Its getResult decodes the reply frame into the
 * string or throws. On the server, the processor maps "hello" to a function that reads hello_args
 * and calls the interface implementation. The function's result handler writes a REPLY or an
 * EXCEPTION message to the call's context. Client and processor must agree on the message name and
 * on the layout of hello_args and hello_result.
 */
package com.torrinex.rtp.example;

import com.torrinex.rtp.async.client.AsyncClientManager;
import com.torrinex.rtp.core.Constants;
import com.torrinex.rtp.core.process.ProcessContext;
import com.torrinex.rtp.core.statistic.StatisticHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.AsyncProcessFunction;
import org.apache.thrift.TApplicationException;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseAsyncProcessor;
import org.apache.thrift.TException;
import org.apache.thrift.async.AsyncMethodCallback;
import org.apache.thrift.async.TAsyncClient;
import org.apache.thrift.async.TAsyncMethodCall;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.transport.TMemoryInputTransport;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Example service with one method: async interface, async client and async processor. The
 * argument and result structs are generated from HelloService.thrift.
 */
public class HelloService {
	/**
	 * Used only to log failures while writing a reply.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(HelloService.class);

	public interface AsyncIface {

		public void hello(String name, AsyncMethodCallback<String> resultHandler) throws TException;
	}

	public static class AsyncClient extends TAsyncClient implements AsyncIface {

		public AsyncClient(TProtocolFactory protocolFactory, AsyncClientManager<?> clientManager, TTransport transport) {
			super(protocolFactory, clientManager, transport);
		}

		@Override
		public void hello(String name, AsyncMethodCallback<String> resultHandler) throws TException {
			// checkReady runs first, so a client that refuses a new call throws before
			// ___currentMethod is replaced.
			checkReady();
			hello_call methodCall = new hello_call(name, resultHandler, this, ___protocolFactory, ___transport);
			// The call is recorded as current before the manager receives it.
			this.___currentMethod = methodCall;
			___manager.call(methodCall);
		}

		public static class hello_call extends TAsyncMethodCall<String> {
			private String name;

			public hello_call(String name, AsyncMethodCallback<String> resultHandler, TAsyncClient client,
					TProtocolFactory protocolFactory, TTransport transport) {
				super(client, protocolFactory, transport, resultHandler, false);
				this.name = name;
			}

			@Override
			protected void write_args(TProtocol prot) throws TException {
				// The name "hello" must match the processor's map key, or the server answers
				// UNKNOWN_METHOD.
				prot.writeMessageBegin(new TMessage("hello", TMessageType.CALL, 0));
				new hello_args().setName(name).write(prot);
				prot.writeMessageEnd();
			}

			/**
			 * Reads the reply frame; an EXCEPTION message is thrown as TApplicationException.
			 */
			@Override
			public String getResult() throws Exception {
				// Decodes the whole received frame with the client's own protocol factory, so the
				// reply is read in the protocol the call was written in.
				TProtocol prot = client.getProtocolFactory().getProtocol(new TMemoryInputTransport(getFrameBuffer().array()));
				TMessage msg = prot.readMessageBegin();
				// An EXCEPTION reply holds a TApplicationException instead of a result; it is
				// read, the message is finished, and it is thrown to the caller.
				if (msg.type == TMessageType.EXCEPTION) {
					TApplicationException x = new TApplicationException();
					x.read(prot);
					prot.readMessageEnd();
					throw x;
				}
				hello_result result = new hello_result();
				result.read(prot);
				prot.readMessageEnd();
				// A reply without success set ends as MISSING_RESULT rather than returning null.
				if (result.isSetSuccess()) {
					return result.success;
				}
				throw new TApplicationException(TApplicationException.MISSING_RESULT, "hello failed: unknown result");
			}
		}
	}

	public static class AsyncProcessor<I extends AsyncIface> extends TBaseAsyncProcessor<I> {

		public AsyncProcessor(I iface) {
			// The map is filled once for each processor; the third argument is passed as null.
			super(iface, getProcessMap(new HashMap<String, AsyncProcessFunction<I, ? extends TBase, ?>>()), null);
		}

		private static <I extends AsyncIface> Map<String, AsyncProcessFunction<I, ? extends TBase, ?>> getProcessMap(
				Map<String, AsyncProcessFunction<I, ? extends TBase, ?>> processMap) {
			// The key matches the message name that hello_call writes.
			processMap.put("hello", new hello<I>());
			return processMap;
		}

		public static class hello<I extends AsyncIface> extends AsyncProcessFunction<I, hello_args, String> {
			public hello() {
				super("hello");
			}

			@Override
			public hello_args getEmptyArgsInstance() {
				return new hello_args();
			}

			/**
			 * Writes REPLY on success and a TApplicationException (EXCEPTION) on error.
			 */
			@Override
			public AsyncMethodCallback<String> getResultHandler(final ProcessContext context) {
				final AsyncProcessFunction<I, hello_args, String> fcall = this;
				return new AsyncMethodCallback<String>() {
					@Override
					public void onComplete(String response) {
						try {
							// Success becomes a REPLY holding hello_result; a failure to write it
							// is only logged.
							fcall.sendResponse(context, new hello_result().setSuccess(response), TMessageType.REPLY);
						} catch (Exception e) {
							HelloService.LOGGER.error("Exception writing to internal frame buffer", e);
						}
					}

					@Override
					public void onError(Exception exception) {
						try {
							// Fires the FAIL statistic, then writes an EXCEPTION message with the
							// request's seqid, carrying the error's message as INTERNAL_ERROR. The
							// context is completed only after the flush.
							StatisticHandler.getInstance().fire(context, Constants.Phase.FAIL);
							TProtocol oprot = context.getOutputProtocol();
							oprot.writeMessageBegin(new TMessage("hello", TMessageType.EXCEPTION, context.getSeqId()));
							new TApplicationException(TApplicationException.INTERNAL_ERROR, exception.getMessage()).write(oprot);
							oprot.writeMessageEnd();
							oprot.getTransport().flush();
							context.complete();
						} catch (Exception e) {
							HelloService.LOGGER.error("Exception writing to internal frame buffer", e);
						}
					}
				};
			}

			@Override
			protected boolean isOneway() {
				// Not oneway, so each call gets a reply through the result handler.
				return false;
			}

			@Override
			public void start(I iface, hello_args args, AsyncMethodCallback<String> resultHandler) throws TException {
				// The implementation answers through resultHandler, at once or later, and so
				// decides between REPLY and EXCEPTION.
				iface.hello(args.name, resultHandler);
			}
		}
	}
}
