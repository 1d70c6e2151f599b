package com.torrinex.rtp.client.callers;

import com.torrinex.rtp.beans.URL;
import com.torrinex.rtp.client.ConnectionProvider;
import com.torrinex.rtp.common.quantity.Amount;
import com.torrinex.rtp.common.quantity.Time;
import com.torrinex.rtp.net.pool.Connection;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.thrift.async.AsyncMethodCallback;
import org.apache.thrift.async.TAsyncClient;
import org.apache.thrift.transport.TNonblockingSocket;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Innermost caller. It takes a connection from the provider, builds a client on its transport and
 * invokes the method reflectively.
 */
public class ThriftCaller<T> implements Caller {
	private static final Logger LOG = LoggerFactory.getLogger(ThriftCaller.class);
    
    private final Function<TTransport, T> clientFactory;
    private final Amount<Long, Time> timeout;
    private String serviceName;
    private String inquiry = null;
    private URL directUrl;
    private ConnectionProvider connectionProvider;
    private TAsyncClient asyncClient;
    private TNonblockingSocket pushSocket;
    
    public ThriftCaller(Function<TTransport, T> clientFactory, Amount<Long, Time> timeout, String serviceName, String inquiry, URL directUrl, ConnectionProvider connectionProvider) 
    {
        this.clientFactory = clientFactory;
        this.timeout = timeout;
        this.serviceName = serviceName;
        this.inquiry = inquiry;
        this.directUrl = directUrl;
        this.connectionProvider = connectionProvider;
    }

   

	@Override
	public Object call(Method method, Object[] args, @Nullable AsyncMethodCallback<?> callback,final @Nullable Amount<Long, Time> connectTimeoutOverride) throws Throwable 
    {
        Connection<TTransport, InetSocketAddress> connection = this.connectionProvider.getConnection(connectTimeoutOverride);
        LOG.debug("The connection get from pool is "+connection.get());        
        if (callback == null && connection.get() instanceof TNonblockingSocket) {
            // The push start never completes and its connection then carries the pushes, so it gets
            // a connection of its own: handed back, the pooled one would be closed as invalid while
            // still connecting, or shared with other calls. While that connection is open, a new
            // push start reuses it.
            connectionProvider.release(connection);
            final TNonblockingSocket own;
            synchronized (this) {
                if (pushSocket != null && pushSocket.getSocketChannel().isOpen()) {
                    return null;
                }
                own = pushSocket = new TNonblockingSocket(connection.getEndpoint().getHostString(), connection.getEndpoint().getPort());
            }
            return invokeMethod(this.clientFactory.apply(own), method, args, null, new ResultCapture() {
                @Override
                public void success() {
                }

                @Override
                public boolean fail(Exception t) {
                    own.close();
                    return true;
                }
            });
        }
        // The capture returns the connection to the pool on success and removes it from the pool
        // on failure. For async calls it is driven by the wrapped callback rather than by this
        // method.
        ResultCapture capture = new ResultCapture(){

			@Override
			public void success() {// return to pool
				
				connectionProvider.release(connection);
			}

			@Override
			public boolean fail(Exception t) {
                
                // remove from pool
                connectionProvider.remove(connection);
            return true;
			}        	 
         };
        
         // A new client object is built for every call on top of the pooled transport.
        return invokeMethod(this.clientFactory.apply(connection.get()), method, args,callback,capture );
    }
	
    private Object invokeMethod(Object target, Method method, Object[] args, AsyncMethodCallback<?> callback, ResultCapture capture) throws Throwable {
    	
    	// The client class must have a public setPushMethodCallMap(Map). The map comes from the
    	// client given to setAsyncClient, which has to be set before the first call.
    	Method setMethod = target.getClass().getMethod("setPushMethodCallMap", Map.class);
    	setMethod.invoke(target, asyncClient.getPushMethodCallMap());
    	
        if (callback != null) {
            // Replace the input async callback with one that reports the result to the capture, which releases or
            // removes the connection in either success or error paths.
            callback = new WrappedMethodCallback(callback, capture);
            // Async thrift methods expect the callback as their last argument, the reverse of what
            // extractCallback removed.
            List<Object> argsList = Lists.newArrayList(args);
            argsList.add(callback);
            args = argsList.toArray();
        }

        try {
            Object result = method.invoke(target, args);
            if (callback == null) {
                // Only release the connection for sync calls here - async ones are handled by the wrapped callback.
                capture.success();
            }
            return result;
        } catch (InvocationTargetException t) {
            if (callback != null) {
            	callback.onError((Exception)t.getTargetException());
                // Async
                return null;
            } else {
                capture.fail((Exception)t.getTargetException());
                throw t.getTargetException();
            }

        }
        
        
    }
    
    public TAsyncClient getAsyncClient() {
		return asyncClient;
	}



	public void setAsyncClient(TAsyncClient asyncClient) {
		this.asyncClient = asyncClient;
	}
}
