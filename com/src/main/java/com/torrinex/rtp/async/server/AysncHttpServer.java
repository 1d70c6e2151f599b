/*
 * Serves a Thrift processor over HTTP through Jetty. serve builds a Jetty server on args.address
 * with one AsyncHttpServlet mapped to every path, and passes the processor and the input and
 * output protocol factories from Args. Args is a fluent builder whose protocol factories default
 * to binary. stop halts Jetty if it was created and always clears the serving flag.
 */
package com.torrinex.rtp.async.server;

import java.net.InetSocketAddress;

import javax.servlet.Servlet;

import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.server.TServer;
import org.apache.thrift.transport.TServerTransport;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AysncHttpServer extends TServer {
	private static final Logger LOGGER = LoggerFactory.getLogger(AysncHttpServer.class);

	private Server server;
	private Args args;

	public AysncHttpServer(AysncHttpServer.Args args) {
		super(args);
		// The arguments are kept because serve reads them later, not the constructor.
		this.args = args;		
	}

	public static class Args extends AbstractServerArgs<AysncHttpServer.Args> {

		TProcessor processor;
		TProtocolFactory inputProtocolFactory = new TBinaryProtocol.Factory();
		TProtocolFactory outputProtocolFactory = new TBinaryProtocol.Factory();
		InetSocketAddress address;

		public Args(TServerTransport transport) {
			super(transport);
		}

		public AysncHttpServer.Args processor(TProcessor processor) {
			this.processor = processor;
			return this;
		}

		/**
		 * Sets both sides at once. A later inputProtocolFactory or outputProtocolFactory call
		 * overrides one side, so the order of calls matters.
		 */
		public AysncHttpServer.Args protocolFactory(TProtocolFactory factory) {
			this.inputProtocolFactory = factory;
			this.outputProtocolFactory = factory;
			return this;
		}

		public AysncHttpServer.Args inputProtocolFactory(TProtocolFactory factory) {
			this.inputProtocolFactory = factory;
			return this;
		}

		public AysncHttpServer.Args outputProtocolFactory(TProtocolFactory factory) {
			this.outputProtocolFactory = factory;
			return this;
		}

		public AysncHttpServer.Args address(InetSocketAddress address) {
			this.address = address;
			return this;
		}
	}

	/**
	 * Returns as soon as Jetty has started instead of blocking. A startup exception is logged and
	 * leaves the server not running; isServing() tells which.
	 */
	public void serve() {
		try {
			// Each call to serve builds a new Jetty server on the configured address.
			server = new Server(args.address);
			ServletContextHandler handler = new ServletContextHandler();
			Servlet servlet = new AsyncHttpServlet(args.processor, args.inputProtocolFactory, args.outputProtocolFactory);
			handler.addServlet(new ServletHolder(servlet), "/*");
			server.setHandler(handler);
			server.start();
			// The serving flag is set only after Jetty starts without throwing.
			setServing(true);
		} catch (Exception e) {
			LOGGER.error("start http server on " + args.address + " fail.", e);
		}

	}

	public void stop() {
		try {
			if (server != null) {
				// Errors from Jetty's stop are ignored, and serving is cleared either way.
				server.stop();
			}
		} catch (Exception e) {

		}
		setServing(false);

	}
}
