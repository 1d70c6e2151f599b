/*
 * Declares what a nonblocking transport adds to AsyncClientTransport: a connect split into
 * startConnect and finishConnect, registering with a Selector for given interest ops, and
 * int-returning reads and writes on a ByteBuffer.
 */
package org.apache.thrift.transport;

import com.torrinex.rtp.async.client.AsyncClientTransport;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

/**
 * Nonblocking transport, an AsyncClientTransport so TAsyncClientManager can serve it.
 */
public abstract class TNonblockingTransport extends AsyncClientTransport {

  public abstract boolean startConnect() throws IOException;

  public abstract boolean finishConnect() throws IOException;

  public abstract SelectionKey registerSelector(Selector selector, int interests) throws IOException;

  public abstract int read(ByteBuffer buffer) throws IOException;

  public abstract int write(ByteBuffer buffer) throws IOException;
}
