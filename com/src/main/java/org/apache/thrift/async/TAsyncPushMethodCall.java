package org.apache.thrift.async;

import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.transport.TTransport;

/**
 * A call whose answers are server pushes (message type 5); the client manager keeps it for its
 * connection, so pushes arriving later still find their callback.
 */
public abstract class TAsyncPushMethodCall<T> extends TAsyncMethodCall<T> {

  protected TAsyncPushMethodCall(TAsyncClient client, TProtocolFactory protocolFactory, TTransport transport,
      AsyncMethodCallback<T> callback, boolean isOneway) {
    super(client, protocolFactory, transport, callback, isOneway);
  }
}
