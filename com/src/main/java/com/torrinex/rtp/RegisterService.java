/*
 * Carries the registry-center RPC over Thrift in both directions, plus a server push channel. A
 * caller of AsyncClient gets a call object for each request that writes a CALL message and is run
 * by the client manager. Its getResult decodes the reply frame and turns an EXCEPTION reply or a
 * missing success field into a TApplicationException. On the server, AsyncProcessor maps each
 * message name to a function that reads the args, calls the AsyncIface implementation and writes
 * REPLY or EXCEPTION through one shared callback builder. For push, the client sends a type-6
 * pushInit, the server hands an AsyncPushHandler a callback that writes type-5 frames, and the
 * client decodes them with the pushUpdateInfo_call that initPushMethodCall stores by name.
 */
package com.torrinex.rtp;

import com.torrinex.rtp.async.client.AsyncClientManager;
import com.torrinex.rtp.async.client.AsyncPushIface;
import com.torrinex.rtp.core.Constants;
import com.torrinex.rtp.core.process.ProcessContext;
import com.torrinex.rtp.core.statistic.StatisticHandler;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.AsyncProcessFunction;
import org.apache.thrift.AsyncPushFunction;
import org.apache.thrift.TApplicationException;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseAsyncProcessor;
import org.apache.thrift.TException;
import org.apache.thrift.async.AsyncMethodCallback;
import org.apache.thrift.async.AsyncPushMethodCallback;
import org.apache.thrift.async.TAsyncClient;
import org.apache.thrift.async.TAsyncMethodCall;
import org.apache.thrift.async.TAsyncPushMethodCall;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.transport.TMemoryInputTransport;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry center service: async interface, async client (with server push) and async processor.
 * The argument and result structs are generated from RegisterService.thrift.
 */
public class RegisterService {
	/**
	 * Used by the processor's reply callbacks and the push callback, which log write failures
	 * instead of throwing them.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(RegisterService.class);

	/** Message types: 5 is a push of one push method, 6 starts every push function. */
	private static final byte PUSH = 5;
	/**
	 * Only pushInit_call writes PUSH_INIT. PUSH is written by pushUpdateInfo_call and by the
	 * server's push callback. Both values come after Thrift's standard message types 1 to 4 (CALL,
	 * REPLY, EXCEPTION, ONEWAY).
	 */
	private static final byte PUSH_INIT = 6;

	/**
	 * Each method returns at once and delivers its outcome through resultHandler. AsyncClient
	 * implements it by sending a message, and the processor's functions call a server
	 * implementation of it. For sendContainerInfo the client's handler receives null.
	 */
	public interface AsyncIface {

		public void registerProviders(RegisterInfo registerInfo, AsyncMethodCallback<RegisterResult> resultHandler) throws TException;

		public void subProviders(SubscribeInfo subscribeInfo, AsyncMethodCallback<SubscribeResult> resultHandler) throws TException;

		public void queryServerConf(String serverName, String ip, AsyncMethodCallback<ServerConfInfo> resultHandler) throws TException;

		public void queryCommonConf(String ip, AsyncMethodCallback<CommonConfInfo> resultHandler) throws TException;

		public void ping(AsyncMethodCallback<Address> resultHandler) throws TException;

		public void sendContainerInfo(ContainerInfo containerInfo, AsyncMethodCallback<Void> resultHandler) throws TException;
	}

	/**
	 * Server side of the push: on a push-start message the processor hands the callback to the
	 * implementation, and every onComplete on it pushes once to that connection. It does not extend
	 * AsyncIface, since ThriftClientFactory finds the client class by AsyncIface.
	 */
	public interface AsyncPushHandler {

		/**
		 * A TException thrown here comes out of the processor's pushUpdateInfo.start.
		 */
		public void pushUpdateInfo(AsyncPushMethodCallback<List<UpdateInfo>> resultHandler) throws TException;
	}

	/**
	 * Every request method builds its call object from the caller's arguments, this client's
	 * protocol factory and its transport, and passes it to call. getResult later reads the reply
	 * from the call's frame buffer with the protocol factory taken from the client.
	 */
	public static class AsyncClient extends TAsyncClient implements AsyncIface, AsyncPushIface {

		public AsyncClient(TProtocolFactory protocolFactory, AsyncClientManager<?> clientManager, TTransport transport) {
			super(protocolFactory, clientManager, transport);
		}

		/**
		 * checkReady runs before ___currentMethod is replaced, so it still sees the previous call.
		 */
		private void call(TAsyncMethodCall<?> methodCall) throws TException {
			checkReady();
			this.___currentMethod = methodCall;
			___manager.call(methodCall);
		}

		/**
		 * Reads one reply frame into result; an EXCEPTION message is thrown as TApplicationException.
		 */
		private static void receiveBase(TProtocolFactory protocolFactory, ByteBuffer frame, TBase<?, ?> result) throws TException {
			// frame.array() returns the whole backing array and ignores position and limit, so the
			// message must start at the array's first byte. A buffer without an accessible array
			// throws here instead.
			TProtocol prot = protocolFactory.getProtocol(new TMemoryInputTransport(frame.array()));
			TMessage msg = prot.readMessageBegin();
			// An EXCEPTION reply carries a TApplicationException struct in place of the result
			// struct. It is read and the message is closed before the throw, so the input is
			// consumed to the message end on both paths.
			if (msg.type == TMessageType.EXCEPTION) {
				TApplicationException x = new TApplicationException();
				x.read(prot);
				prot.readMessageEnd();
				throw x;
			}
			// The result struct is filled from the frame. If the sender left out its success
			// field, isSetSuccess stays false for the caller to handle.
			result.read(prot);
			prot.readMessageEnd();
		}

		/**
		 * Every message goes out with sequence id 0, and receiveBase does not read the reply's id
		 * back.
		 */
		private static void writeCall(TProtocol prot, String name, byte type, TBase<?, ?> args) throws TException {
			prot.writeMessageBegin(new TMessage(name, type, 0));
			args.write(prot);
			prot.writeMessageEnd();
		}

		/**
		 * For example, a ping reply with no success field becomes code MISSING_RESULT with the
		 * message "ping failed: unknown result".
		 */
		private static TApplicationException missingResult(String name) {
			return new TApplicationException(TApplicationException.MISSING_RESULT, name + " failed: unknown result");
		}

		@Override
		public void registerProviders(RegisterInfo registerInfo, AsyncMethodCallback<RegisterResult> resultHandler) throws TException {
			// The RegisterResult reaches resultHandler only after getResult has decoded the reply
			// frame.
			call(new registerProviders_call(registerInfo, resultHandler, this, ___protocolFactory, ___transport));
		}

		/**
		 * registerInfo is kept until write_args encodes it. In Thrift's TAsyncMethodCall, the
		 * trailing false marks a call that waits for a reply.
		 */
		public static class registerProviders_call extends TAsyncMethodCall<RegisterResult> {
			private RegisterInfo registerInfo;

			public registerProviders_call(RegisterInfo registerInfo, AsyncMethodCallback<RegisterResult> resultHandler, TAsyncClient client,
					TProtocolFactory protocolFactory, TTransport transport) {
				super(client, protocolFactory, transport, resultHandler, false);
				this.registerInfo = registerInfo;
			}

			@Override
			protected void write_args(TProtocol prot) throws TException {
				writeCall(prot, "registerProviders", TMessageType.CALL, new registerProviders_args().setRegisterInfo(registerInfo));
			}

			@Override
			public RegisterResult getResult() throws Exception {
				registerProviders_result result = new registerProviders_result();
				receiveBase(client.getProtocolFactory(), getFrameBuffer(), result);
				if (result.isSetSuccess()) {
					return result.success;
				}
				// In Thrift's generated structs an object field counts as set only when it is
				// non-null. So a server handler that completes with null arrives here as
				// MISSING_RESULT instead of a null result.
				throw missingResult("registerProviders");
			}
		}

		@Override
		public void subProviders(SubscribeInfo subscribeInfo, AsyncMethodCallback<SubscribeResult> resultHandler) throws TException {
			call(new subProviders_call(subscribeInfo, resultHandler, this, ___protocolFactory, ___transport));
		}

		public static class subProviders_call extends TAsyncMethodCall<SubscribeResult> {
			private SubscribeInfo subscribeInfo;

			public subProviders_call(SubscribeInfo subscribeInfo, AsyncMethodCallback<SubscribeResult> resultHandler, TAsyncClient client,
					TProtocolFactory protocolFactory, TTransport transport) {
				super(client, protocolFactory, transport, resultHandler, false);
				this.subscribeInfo = subscribeInfo;
			}

			@Override
			protected void write_args(TProtocol prot) throws TException {
				// The args setters return the struct, so the builder call fits inside the
				// writeCall argument.
				writeCall(prot, "subProviders", TMessageType.CALL, new subProviders_args().setSubscribeInfo(subscribeInfo));
			}

			@Override
			public SubscribeResult getResult() throws Exception {
				subProviders_result result = new subProviders_result();
				receiveBase(client.getProtocolFactory(), getFrameBuffer(), result);
				if (result.isSetSuccess()) {
					return result.success;
				}
				// The server sends a REPLY without success when its builder got a null
				// SubscribeResult.
				throw missingResult("subProviders");
			}
		}

		@Override
		public void queryServerConf(String serverName, String ip, AsyncMethodCallback<ServerConfInfo> resultHandler) throws TException {
			// serverName and ip are encoded in that order, and the processor's queryServerConf
			// passes them back to the implementation in that order.
			call(new queryServerConf_call(serverName, ip, resultHandler, this, ___protocolFactory, ___transport));
		}

		public static class queryServerConf_call extends TAsyncMethodCall<ServerConfInfo> {
			private String serverName;
			private String ip;

			public queryServerConf_call(String serverName, String ip, AsyncMethodCallback<ServerConfInfo> resultHandler, TAsyncClient client,
					TProtocolFactory protocolFactory, TTransport transport) {
				super(client, protocolFactory, transport, resultHandler, false);
				this.serverName = serverName;
				this.ip = ip;
			}

			@Override
			protected void write_args(TProtocol prot) throws TException {
				// Either string may be null. It is then left unset in the args and arrives as null
				// on the server.
				writeCall(prot, "queryServerConf", TMessageType.CALL, new queryServerConf_args().setServerName(serverName).setIp(ip));
			}

			@Override
			public ServerConfInfo getResult() throws Exception {
				queryServerConf_result result = new queryServerConf_result();
				receiveBase(client.getProtocolFactory(), getFrameBuffer(), result);
				if (result.isSetSuccess()) {
					return result.success;
				}
				throw missingResult("queryServerConf");
			}
		}

		@Override
		public void queryCommonConf(String ip, AsyncMethodCallback<CommonConfInfo> resultHandler) throws TException {
			// Same path as queryServerConf, with only the ip argument.
			call(new queryCommonConf_call(ip, resultHandler, this, ___protocolFactory, ___transport));
		}

		public static class queryCommonConf_call extends TAsyncMethodCall<CommonConfInfo> {
			private String ip;

			public queryCommonConf_call(String ip, AsyncMethodCallback<CommonConfInfo> resultHandler, TAsyncClient client,
					TProtocolFactory protocolFactory, TTransport transport) {
				super(client, protocolFactory, transport, resultHandler, false);
				this.ip = ip;
			}

			@Override
			protected void write_args(TProtocol prot) throws TException {
				writeCall(prot, "queryCommonConf", TMessageType.CALL, new queryCommonConf_args().setIp(ip));
			}

			@Override
			public CommonConfInfo getResult() throws Exception {
				queryCommonConf_result result = new queryCommonConf_result();
				receiveBase(client.getProtocolFactory(), getFrameBuffer(), result);
				if (result.isSetSuccess()) {
					return result.success;
				}
				throw missingResult("queryCommonConf");
			}
		}

		@Override
		public void ping(AsyncMethodCallback<Address> resultHandler) throws TException {
			// ping sends no arguments. The reply's success field carries the Address.
			call(new ping_call(resultHandler, this, ___protocolFactory, ___transport));
		}

		public static class ping_call extends TAsyncMethodCall<Address> {

			public ping_call(AsyncMethodCallback<Address> resultHandler, TAsyncClient client, TProtocolFactory protocolFactory,
					TTransport transport) {
				super(client, protocolFactory, transport, resultHandler, false);
			}

			@Override
			protected void write_args(TProtocol prot) throws TException {
				// Even with no arguments, an empty ping_args struct is written, so the message
				// still has the struct body the processor reads.
				writeCall(prot, "ping", TMessageType.CALL, new ping_args());
			}

			@Override
			public Address getResult() throws Exception {
				ping_result result = new ping_result();
				receiveBase(client.getProtocolFactory(), getFrameBuffer(), result);
				if (result.isSetSuccess()) {
					return result.success;
				}
				// The server completing ping with a null Address ends here.
				throw missingResult("ping");
			}
		}

		@Override
		public void sendContainerInfo(ContainerInfo containerInfo, AsyncMethodCallback<Void> resultHandler) throws TException {
			// resultHandler receives null on success, so the only information it gets is whether
			// the call failed or not.
			call(new sendContainerInfo_call(containerInfo, resultHandler, this, ___protocolFactory, ___transport));
		}

		public static class sendContainerInfo_call extends TAsyncMethodCall<Void> {
			private ContainerInfo containerInfo;

			public sendContainerInfo_call(ContainerInfo containerInfo, AsyncMethodCallback<Void> resultHandler, TAsyncClient client,
					TProtocolFactory protocolFactory, TTransport transport) {
				super(client, protocolFactory, transport, resultHandler, false);
				this.containerInfo = containerInfo;
			}

			@Override
			protected void write_args(TProtocol prot) throws TException {
				writeCall(prot, "sendContainerInfo", TMessageType.CALL, new sendContainerInfo_args().setContainerInfo(containerInfo));
			}

			@Override
			public Void getResult() throws Exception {
				// sendContainerInfo_result has no success field to check. It is still read, so an
				// EXCEPTION reply reaches the caller as TApplicationException. Otherwise the Void
				// result is null.
				receiveBase(client.getProtocolFactory(), getFrameBuffer(), new sendContainerInfo_result());
				return null;
			}
		}

		/**
		 * Sends the push-start message (type 6). The call never ends: later push frames on this
		 * connection go by message name to the calls in the push map.
		 */
		@Override
		public void pushInit() throws TException {
			// not kept as ___currentMethod, since it never completes
			checkReady();
			// The call goes straight to the manager without call(), so ___currentMethod keeps
			// whatever it held.
			___manager.call(new pushInit_call(this, ___protocolFactory, ___transport));
		}

		public static class pushInit_call extends TAsyncPushMethodCall<Void> {

			public pushInit_call(TAsyncClient client, TProtocolFactory protocolFactory, TTransport transport) {
				// The callback is null, so no one is told when the push-start message has gone
				// out.
				super(client, protocolFactory, transport, null, false);
			}

			@Override
			protected void write_args(TProtocol prot) throws TException {
				// Sent under the name "pushInit" with type PUSH_INIT. The body is an empty
				// pushUpdateInfo_args struct.
				writeCall(prot, "pushInit", PUSH_INIT, new pushUpdateInfo_args());
			}
		}

		@Override
		public void initPushMethodCall() {
			// putIfAbsent keeps the first pushUpdateInfo_call on repeat calls, so a callback
			// already set on it survives. The key matches the name given to the server's
			// pushUpdateInfo function.
			getPushMethodCallMap().putIfAbsent("pushUpdateInfo", new pushUpdateInfo_call(this, ___protocolFactory, ___transport));
		}

		/**
		 * Pushed UpdateInfo list; the select thread sets the frame, RegisterServiceClient.registerPushCallback
		 * sets the callback.
		 */
		public static class pushUpdateInfo_call extends TAsyncPushMethodCall<List<UpdateInfo>> {

			public pushUpdateInfo_call(TAsyncClient client, TProtocolFactory protocolFactory, TTransport transport) {
				super(client, protocolFactory, transport, null, false);
			}

			@Override
			protected void write_args(TProtocol prot) throws TException {
				writeCall(prot, "pushUpdateInfo", PUSH, new pushUpdateInfo_args());
			}

			@Override
			public List<UpdateInfo> getResult() throws Exception {
				// Each pushed frame is decoded exactly like a reply. An EXCEPTION frame throws,
				// and a frame without success gives MISSING_RESULT.
				pushUpdateInfo_result result = new pushUpdateInfo_result();
				receiveBase(client.getProtocolFactory(), getFrameBuffer(), result);
				if (result.isSetSuccess()) {
					return result.success;
				}
				throw missingResult("pushUpdateInfo");
			}
		}
	}

	public static class AsyncProcessor<I extends AsyncIface> extends TBaseAsyncProcessor<I> {

		public AsyncProcessor(I iface) {
			// New HashMaps are filled inside the super call, so no two processors share their
			// maps.
			super(iface, getProcessMap(new HashMap<String, AsyncProcessFunction<I, ? extends TBase, ?>>()),
					getPushMap(new HashMap<String, AsyncPushFunction<I, ? extends TBase, ?>>()));
		}

		private static <I extends AsyncIface> Map<String, AsyncProcessFunction<I, ? extends TBase, ?>> getProcessMap(
				Map<String, AsyncProcessFunction<I, ? extends TBase, ?>> processMap) {
			// Each key must equal the name the client writes in writeCall, such as
			// "registerProviders", for an incoming message to find its function.
			processMap.put("registerProviders", new registerProviders<I>());
			processMap.put("subProviders", new subProviders<I>());
			processMap.put("queryServerConf", new queryServerConf<I>());
			processMap.put("queryCommonConf", new queryCommonConf<I>());
			processMap.put("ping", new ping<I>());
			processMap.put("sendContainerInfo", new sendContainerInfo<I>());
			return processMap;
		}

		private static <I extends AsyncIface> Map<String, AsyncPushFunction<I, ? extends TBase, ?>> getPushMap(
				Map<String, AsyncPushFunction<I, ? extends TBase, ?>> pushMap) {
			// This key matches the push call name the client registers in initPushMethodCall.
			pushMap.put("pushUpdateInfo", new pushUpdateInfo<I>());
			return pushMap;
		}

		/**
		 * Writes REPLY on success and a TApplicationException (EXCEPTION) on error.
		 */
		private static <R> AsyncMethodCallback<R> resultHandler(final AsyncProcessFunction<?, ?, R> fcall, final ProcessContext context,
				final ResultBuilder<R> builder) {
			// One callback serves all six request functions. Only the ResultBuilder differs
			// between them.
			return new AsyncMethodCallback<R>() {
				@Override
				public void onComplete(R response) {
					try {
						// The builder wraps the response in the method's result struct, and
						// sendResponse writes it as REPLY. An exception while writing is logged
						// and does not reach the implementation that called onComplete.
						fcall.sendResponse(context, builder.build(response), TMessageType.REPLY);
					} catch (Exception e) {
						RegisterService.LOGGER.error("Exception writing to internal frame buffer", e);
					}
				}

				@Override
				public void onError(Exception exception) {
					try {
						// The FAIL statistic fires before any writing, so it is counted even if
						// the error reply then fails to go out.
						StatisticHandler.getInstance().fire(context, Constants.Phase.FAIL);
						TProtocol oprot = context.getOutputProtocol();
						// The reply takes the request's sequence id from the context and the
						// function's method name, so it answers that request.
						oprot.writeMessageBegin(new TMessage(fcall.getMethodName(), TMessageType.EXCEPTION, context.getSeqId()));
						// Only the exception's message crosses the wire, under INTERNAL_ERROR. Its
						// class and stack trace stay on the server.
						new TApplicationException(TApplicationException.INTERNAL_ERROR, exception.getMessage()).write(oprot);
						oprot.writeMessageEnd();
						// Flushing comes before complete, so a holder woken by complete sees the
						// whole reply. AsyncHttpServlet, for instance, sends its buffer right
						// after its latch is released.
						oprot.getTransport().flush();
						context.complete();
					} catch (Exception e) {
						RegisterService.LOGGER.error("Exception writing to internal frame buffer", e);
					}
				}
			};
		}

		/**
		 * Turns one method's response into the result struct that goes into the REPLY.
		 */
		private interface ResultBuilder<R> {
			TBase<?, ?> build(R response);
		}

		public static class registerProviders<I extends AsyncIface> extends AsyncProcessFunction<I, registerProviders_args, RegisterResult> {
			public registerProviders() {
				super("registerProviders");
			}

			@Override
			public registerProviders_args getEmptyArgsInstance() {
				return new registerProviders_args();
			}

			@Override
			public AsyncMethodCallback<RegisterResult> getResultHandler(ProcessContext context) {
				return resultHandler(this, context, new ResultBuilder<RegisterResult>() {
					@Override
					public TBase<?, ?> build(RegisterResult response) {
						return new registerProviders_result().setSuccess(response);
					}
				});
			}

			@Override
			protected boolean isOneway() {
				// None of the request functions is one-way, so each one's callback writes a reply.
				return false;
			}

			@Override
			public void start(I iface, registerProviders_args args, AsyncMethodCallback<RegisterResult> resultHandler) throws TException {
				// Argument fields are passed on as read. A field the client left unset arrives as
				// null.
				iface.registerProviders(args.registerInfo, resultHandler);
			}
		}

		public static class subProviders<I extends AsyncIface> extends AsyncProcessFunction<I, subProviders_args, SubscribeResult> {
			public subProviders() {
				super("subProviders");
			}

			@Override
			public subProviders_args getEmptyArgsInstance() {
				return new subProviders_args();
			}

			@Override
			public AsyncMethodCallback<SubscribeResult> getResultHandler(ProcessContext context) {
				return resultHandler(this, context, new ResultBuilder<SubscribeResult>() {
					@Override
					public TBase<?, ?> build(SubscribeResult response) {
						return new subProviders_result().setSuccess(response);
					}
				});
			}

			@Override
			protected boolean isOneway() {
				return false;
			}

			@Override
			public void start(I iface, subProviders_args args, AsyncMethodCallback<SubscribeResult> resultHandler) throws TException {
				iface.subProviders(args.subscribeInfo, resultHandler);
			}
		}

		public static class queryServerConf<I extends AsyncIface> extends AsyncProcessFunction<I, queryServerConf_args, ServerConfInfo> {
			public queryServerConf() {
				super("queryServerConf");
			}

			@Override
			public queryServerConf_args getEmptyArgsInstance() {
				return new queryServerConf_args();
			}

			@Override
			public AsyncMethodCallback<ServerConfInfo> getResultHandler(ProcessContext context) {
				return resultHandler(this, context, new ResultBuilder<ServerConfInfo>() {
					@Override
					public TBase<?, ?> build(ServerConfInfo response) {
						return new queryServerConf_result().setSuccess(response);
					}
				});
			}

			@Override
			protected boolean isOneway() {
				return false;
			}

			@Override
			public void start(I iface, queryServerConf_args args, AsyncMethodCallback<ServerConfInfo> resultHandler) throws TException {
				// The two strings are passed in the same order the client wrote them.
				iface.queryServerConf(args.serverName, args.ip, resultHandler);
			}
		}

		public static class queryCommonConf<I extends AsyncIface> extends AsyncProcessFunction<I, queryCommonConf_args, CommonConfInfo> {
			public queryCommonConf() {
				super("queryCommonConf");
			}

			@Override
			public queryCommonConf_args getEmptyArgsInstance() {
				return new queryCommonConf_args();
			}

			@Override
			public AsyncMethodCallback<CommonConfInfo> getResultHandler(ProcessContext context) {
				return resultHandler(this, context, new ResultBuilder<CommonConfInfo>() {
					@Override
					public TBase<?, ?> build(CommonConfInfo response) {
						return new queryCommonConf_result().setSuccess(response);
					}
				});
			}

			@Override
			protected boolean isOneway() {
				return false;
			}

			@Override
			public void start(I iface, queryCommonConf_args args, AsyncMethodCallback<CommonConfInfo> resultHandler) throws TException {
				iface.queryCommonConf(args.ip, resultHandler);
			}
		}

		public static class ping<I extends AsyncIface> extends AsyncProcessFunction<I, ping_args, Address> {
			public ping() {
				super("ping");
			}

			@Override
			public ping_args getEmptyArgsInstance() {
				return new ping_args();
			}

			@Override
			public AsyncMethodCallback<Address> getResultHandler(ProcessContext context) {
				return resultHandler(this, context, new ResultBuilder<Address>() {
					@Override
					public TBase<?, ?> build(Address response) {
						return new ping_result().setSuccess(response);
					}
				});
			}

			@Override
			protected boolean isOneway() {
				return false;
			}

			@Override
			public void start(I iface, ping_args args, AsyncMethodCallback<Address> resultHandler) throws TException {
				iface.ping(resultHandler);
			}
		}

		public static class sendContainerInfo<I extends AsyncIface> extends AsyncProcessFunction<I, sendContainerInfo_args, Void> {
			public sendContainerInfo() {
				super("sendContainerInfo");
			}

			@Override
			public sendContainerInfo_args getEmptyArgsInstance() {
				return new sendContainerInfo_args();
			}

			@Override
			public AsyncMethodCallback<Void> getResultHandler(ProcessContext context) {
				return resultHandler(this, context, new ResultBuilder<Void>() {
					@Override
					public TBase<?, ?> build(Void response) {
						// The Void response is ignored. An empty result struct is still sent as
						// REPLY, so the client's receiveBase reads a normal reply.
						return new sendContainerInfo_result();
					}
				});
			}

			@Override
			protected boolean isOneway() {
				return false;
			}

			@Override
			public void start(I iface, sendContainerInfo_args args, AsyncMethodCallback<Void> resultHandler) throws TException {
				iface.sendContainerInfo(args.containerInfo, resultHandler);
			}
		}

		/**
		 * Pushes UpdateInfo lists; iface must implement AsyncPushHandler. Every onComplete writes one
		 * type-5 frame to the connection.
		 */
		public static class pushUpdateInfo<I extends AsyncIface> extends AsyncPushFunction<I, pushUpdateInfo_args, List<UpdateInfo>> {
			public pushUpdateInfo() {
				super("pushUpdateInfo");
			}

			@Override
			public pushUpdateInfo_args getEmptyArgsInstance() {
				return new pushUpdateInfo_args();
			}

			@Override
			public AsyncPushMethodCallback<List<UpdateInfo>> getPushMethodCallback(final ProcessContext context) {
				// fcall is captured because inside the anonymous class, this refers to the
				// callback and not to the function.
				final AsyncPushFunction<I, pushUpdateInfo_args, List<UpdateInfo>> fcall = this;
				return new AsyncPushMethodCallback<List<UpdateInfo>>() {
					@Override
					public void onComplete(List<UpdateInfo> response) throws Exception {
						// Unlike the request callback, a failed write here is not caught. The
						// exception goes back to the implementation that called onComplete.
						fcall.sendResponse(context, new pushUpdateInfo_result().setSuccess(response), PUSH);
					}

					// nothing is written back: a non-push frame would end the client's push call
					@Override
					public void onError(Exception exception) {
						RegisterService.LOGGER.warn("pushUpdateInfo failed.", exception);
					}
				};
			}

			@Override
			public void start(I iface, pushUpdateInfo_args args, AsyncPushMethodCallback<List<UpdateInfo>> resultHandler) throws TException {
				// This check guards the cast below. A processor built over a plain AsyncIface
				// implementation answers a push start with UNKNOWN_METHOD, and the message names
				// that object.
				if (!(iface instanceof AsyncPushHandler)) {
					throw new TApplicationException(TApplicationException.UNKNOWN_METHOD, "pushUpdateInfo is not handled by " + iface);
				}
				((AsyncPushHandler) iface).pushUpdateInfo(resultHandler);
			}
		}
	}
}
