/*
 * Serves a Thrift processor over HTTP POST. The whole request body becomes an in-memory input
 * protocol, and the output goes to a byte buffer. Both are passed to the processor through a
 * ProcessContext whose holder exposes the response and releases a latch on complete. The request
 * thread waits on that latch and then sends the buffered bytes as the response body.
 */
package com.torrinex.rtp.async.server;

import com.torrinex.rtp.core.ContextHelper;
import com.torrinex.rtp.core.process.ProcessContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.thrift.TByteArrayOutputStream;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.transport.TIOStreamTransport;
import org.apache.thrift.transport.TMemoryInputTransport;

/**
 * One POST body is one Thrift message; the reply is the body of the response, written once the
 * processor completes the context.
 */
public class AsyncHttpServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private final TProcessor processor;
	private final TProtocolFactory inProtocolFactory;
	private final TProtocolFactory outProtocolFactory;

	public AsyncHttpServlet(TProcessor processor, TProtocolFactory inProtocolFactory, TProtocolFactory outProtocolFactory) {
		this.processor = processor;
		this.inProtocolFactory = inProtocolFactory;
		this.outProtocolFactory = outProtocolFactory;
	}

	@Override
	protected void doPost(HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		// The whole body is read before processing starts, so the processor reads from memory.
		byte[] body = IOUtils.toByteArray(request.getInputStream());
		TByteArrayOutputStream out = new TByteArrayOutputStream();
		// complete() is the only thing that counts this latch down. await has no timeout, so the
		// request thread waits until some thread calls complete.
		final CountDownLatch completed = new CountDownLatch(1);
		ProcessContext context = new ProcessContext(inProtocolFactory.getProtocol(new TMemoryInputTransport(body)),
				outProtocolFactory.getProtocol(new TIOStreamTransport(out)), new ProcessContext.AsyncHolder() {
					public Object getWrapped() {
						return response;
					}

					public void complete() {
						completed.countDown();
					}
				});
		// The local and remote addresses come from the servlet request and are set before process,
		// so the processor can read them.
		context.setLocalAddress(new InetSocketAddress(request.getLocalAddr(), request.getLocalPort()));
		context.setRemoteAddress(new InetSocketAddress(request.getRemoteAddr(), request.getRemotePort()));
		try {
			processor.process(context);
			// the reply may come from another thread
			completed.await();
		} catch (Exception e) {
			// A processor failure or an interrupted wait becomes a ServletException, and nothing
			// from out is written.
			throw new ServletException(e);
		} finally {
			// the request's context headers are not carried into the next request
			ContextHelper.clear();
		}
		// The response is written only after the latch is released, so out holds the whole reply.
		// out.len() bounds the write because the array from out.get() can be longer than the data.
		response.setContentType("application/x-thrift");
		response.getOutputStream().write(out.get(), 0, out.len());
	}
}
