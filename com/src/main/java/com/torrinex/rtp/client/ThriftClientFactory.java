/*
 * Builds client proxies for a Thrift service interface whose calls go through a RetryingCaller
 * wrapped around a ThriftCaller, which takes connections from a ConnectionProviderImpl chosen by a
 * load balance. The underlying client is made by a function that finds, by reflection, the
 * implementation class nested beside the interface and constructs it with a protocol factory, an
 * async client manager and the transport. The protocol factory wraps a MessageHeadProtocol in a
 * TMultiplexedProtocol named by the service key. The client function is cached in a field on first
 * proxy creation and shared by every later proxy from the same factory.
 */
package com.torrinex.rtp.client;

import com.torrinex.rtp.async.client.AsyncClientManager;
import com.torrinex.rtp.async.client.AsyncClientManagerHelper;
import com.torrinex.rtp.async.client.AsyncPushIface;
import com.torrinex.rtp.beans.URL;
import com.torrinex.rtp.cfg.Environment;
import com.torrinex.rtp.client.callers.Caller;
import com.torrinex.rtp.client.callers.RetryingCaller;
import com.torrinex.rtp.client.callers.ThriftCaller;
import com.torrinex.rtp.common.quantity.Amount;
import com.torrinex.rtp.core.control.MessageHeadProtocol;
import com.torrinex.rtp.common.quantity.Time;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.thrift.async.AsyncMethodCallback;
import org.apache.thrift.async.TAsyncClient;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMultiplexedProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolFactory;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class ThriftClientFactory<T> {
	
    /**
     * Null until the first createAsyncIfaceProxy call builds it; after that it is reused even if
     * later calls pass a different service interface, key or URL.
     */
    protected Function<TTransport, T> clientFactory;
    protected Amount<Long, Time> connectTimeout = Amount.of(1L, Time.SECONDS);
    /**
     * Null leaves the generated client's own timeout untouched; otherwise it is applied in
     * milliseconds to each new client.
     */
    protected Amount<Long, Time> socketTimeout = null;
    protected boolean debug;
	/**
	 * Because this is a field, a value read from configuration by the first proxy overload stays
	 * in place for proxies created afterwards.
	 */
	protected int maxRetries = 2;
	/**
	 * Exception types handed to RetryingCaller along with the retry count.
	 */
	protected ImmutableSet<Class<? extends Exception>> retryableExceptions = ImmutableSet.<Class<? extends Exception>>builder()
			.add(IOException.class).add(TTransportException.class).build();
	/**
	 * When true, the proxy treats the last argument of each call as the async callback.
	 */
	protected boolean async = true;
    
	/**
	 * Needs clientFactory to be set first, as createAsyncIfaceProxy does.
	 */
	public T createAsyncClient(TTransport transport)
	{
		return clientFactory.apply(transport);
	}
	
	
    /**
     * The retry count comes from the configuration's client retry setting when one is present,
     * otherwise from maxRetries.
     */
    @SuppressWarnings("unused")
	protected T createAsyncIfaceProxy (final TAsyncClient asyncClient, Class<T> serviceInterface, String key, String inquiry, URL url, final LoadBalance loadBalance, boolean isDirect)
        throws Exception
    {
        if (null == clientFactory)
        {
            clientFactory = createAsyncClientFactory (serviceInterface, key, url);
        }
          // A null load balance falls back to a new WeightLoadBalance.
          ConnectionProvider connectionProvider = new ConnectionProviderImpl(inquiry, key, url, loadBalance != null ? loadBalance : new WeightLoadBalance(),isDirect);
    	  Caller decorated = new ThriftCaller<T>(clientFactory, connectTimeout, key, inquiry, url, connectionProvider);
    	  ((ThriftCaller<T>)decorated).setAsyncClient(asyncClient);
    	  // With no retry setting, maxRetries is left as is; an enabled setting sets it to the
    	  // configured count, and a disabled one sets it to 0 so the RetryingCaller gets zero
    	  // retries.
    	  if (Environment.getInstance().getConfigInfo().getClientRetry() != null)
    	  {
    	  	if(Environment.getInstance().getConfigInfo().getClientRetry().isEnable())
       			maxRetries = Environment.getInstance().getConfigInfo().getClientRetry().getCount();
    	  	else
    	  		maxRetries = 0;
    	  }
  		   decorated = new RetryingCaller(decorated, async, maxRetries, retryableExceptions, debug, key);
         final Caller caller = decorated;
         InvocationHandler invocationHandler = new InvocationHandler() {
            @Override
			public Object invoke(Object proxy, Method method, Object[] args)
                    throws Throwable
            {

                AsyncMethodCallback<?> callback = null;

                // A proxy passes null args for no-argument methods, so those skip extraction. For
                // args [request, cb] the call proceeds with args [request] and callback cb.
                if (args != null && async)
                {
                    List<Object> argsList = Lists.newArrayList (args);
                    callback = extractCallback (argsList);
                    args = argsList.toArray();
                }
                // No connect-timeout override is given, so the ThriftCaller's provider gets null.
                return caller.call (method, args, callback, null);
            }
        };

        // The proxy also implements AsyncPushIface, and calls on those methods go through the same
        // handler.
        @SuppressWarnings("unchecked")
		T instance = (T) Proxy.newProxyInstance(serviceInterface.getClassLoader(),
                new Class[]{serviceInterface, AsyncPushIface.class}, invocationHandler);

        return instance;
    }

    /**
     * Same as the overload above, except that retryCnt is used directly and neither the
     * configuration nor maxRetries is consulted.
     */
    @SuppressWarnings("unused")
	protected T createAsyncIfaceProxy (final TAsyncClient asyncClient, Class<T> serviceInterface, String key, String inquiry, URL url, final LoadBalance loadBalance, int retryCnt, boolean isDirect)
            throws Exception
        {
            if (null == clientFactory)
            {
                clientFactory = createAsyncClientFactory (serviceInterface, key, url);
            }
              ConnectionProvider connectionProvider = new ConnectionProviderImpl(inquiry, key, url, loadBalance != null ? loadBalance : new WeightLoadBalance(),isDirect);
              Caller decorated = new ThriftCaller<T>(clientFactory, connectTimeout, key, inquiry, url, connectionProvider);
              ((ThriftCaller<T>)decorated).setAsyncClient(asyncClient);

       		   decorated = new RetryingCaller(decorated, async, retryCnt, retryableExceptions, debug, key);
             final Caller caller = decorated;
             InvocationHandler invocationHandler = new InvocationHandler() {
                @Override
    			public Object invoke(Object proxy, Method method, Object[] args)
                        throws Throwable
                {

                    AsyncMethodCallback<?> callback = null;

                    if (args != null && async)
                    {
                        List<Object> argsList = Lists.newArrayList (args);
                        callback = extractCallback (argsList);
                        args = argsList.toArray();
                    }
                    return caller.call (method, args, callback, null);
                }
            };

            @SuppressWarnings("unchecked")
    		T instance = (T) Proxy.newProxyInstance(serviceInterface.getClassLoader(),
                    new Class[]{serviceInterface, AsyncPushIface.class}, invocationHandler);

            return instance;
        }
       
    /**
     * Removes and returns the last element. An empty list, or a last element that is not an
     * AsyncMethodCallback, throws IllegalArgumentException, and the list is then left unchanged.
     */
    protected static AsyncMethodCallback<?> extractCallback (List<Object> args)
    {
        Preconditions.checkArgument (args.size() > 0);
        Object lastArg = args.get (args.size() - 1);
        Preconditions.checkArgument (lastArg instanceof AsyncMethodCallback,
                "Last argument of an async thrift call is expected to be of type AsyncMethodCallback.");
        return (AsyncMethodCallback<?>) args.remove (args.size() - 1);
    }
    
    /**
     * Each call looks up an async client manager for the address's protocol (a null protocol when
     * address is null) and registers its own shutdown hook that stops that manager.
     */
    public Function<TTransport, T> createAsyncClientFactory (Class<T> serviceInterface, final String serviceName, URL address)
            throws IOException
        {
    	    final AsyncClientManager<?> clientManager = AsyncClientManagerHelper.getInstance().getAsyncClientManager(address == null ? null : address.getProtocol());
            Runtime.getRuntime().addShutdownHook (new Thread() {
                @Override
				public void run()
                {
                    clientManager.stop();
                }
            });

            // Resolved once here so that a missing implementation class or constructor fails when
            // the factory is built, not on each apply.
            final Constructor<? extends T> implementationConstructor = findAsyncImplementationConstructor (serviceInterface);

            return new Function<TTransport, T>() {
                @Override
				public T apply (TTransport transport)
                {
                    Preconditions.checkNotNull (transport);
                    
                    TProtocolFactory protocolFactory = new TProtocolFactory()
                    {

						private static final long serialVersionUID = 1L;

						@Override
						public TProtocol getProtocol(TTransport trans) {
                                                //wrap the binary protocol for the multiplexed service
							TProtocol protocol = new MessageHeadProtocol (trans);
							// serviceName becomes the multiplexed service name carried with each
							// message for routing on the server side.
							return new TMultiplexedProtocol(protocol, serviceName);
						}	
                    };
                    
                    try
                    {
                        // Argument order must match the constructor found by
                        // findAsyncImplementationConstructor, and the cast below requires the
                        // client to extend TAsyncClient.
                        T client = implementationConstructor.newInstance (protocolFactory, clientManager, transport);
                        if (socketTimeout != null)
                        {
                            ((TAsyncClient) client).setTimeout(socketTimeout.as (Time.MILLISECONDS));
                        }
                        return client;

                    }
                    catch (InstantiationException e)
                    {
                        // Reflection failures, including an exception thrown by the constructor
                        // itself, are rethrown unchecked.
                        throw new RuntimeException (e);
                    }
                    catch (IllegalAccessException e)
                    {
                        throw new RuntimeException (e);
                    }
                    catch (InvocationTargetException e)
                    {
                        throw new RuntimeException (e);
                    }
                }
            };
        }
    
    /**
     * Looks for a public constructor taking (TProtocolFactory, AsyncClientManager, TTransport) on
     * the implementation class.
     */
    @SuppressWarnings("unchecked")
    protected Constructor<? extends T> findAsyncImplementationConstructor (Class<T> serviceInterface)
    {
        Class<? extends T> implementationClass = findImplementationClass (serviceInterface);

        // A class without that public constructor gives an IllegalArgumentException naming the
        // class.
        try { return implementationClass.getConstructor (TProtocolFactory.class, AsyncClientManager.class, TTransport.class);} catch (NoSuchMethodException e) { throw new IllegalArgumentException ("Failed to find expected constructor in service client class: " + implementationClass); }

    }

    /**
     * Returns the client implementation class declared alongside the given service interface in its enclosing class.
     *
     * @param serviceInterface an interface generated from a thrift idl
     * @return the generated client implementation class
     * @throws IllegalArgumentException if the enclosing class has no other member class implementing
     *     {@code serviceInterface}
     */
    @SuppressWarnings("rawtypes,unchecked")
    private Class<? extends T> findImplementationClass (Class<T> serviceInterface)
    {
        try
        {
            // getEnclosingClass is null for a top-level interface, so serviceInterface must be
            // nested. The first public member class in getClasses order that is assignable to the
            // interface and is not the interface itself wins.
            return (Class) Iterables.find (ImmutableList.copyOf(serviceInterface.getEnclosingClass().getClasses()), new Predicate<Class<?>>() {
                @Override
				public boolean apply (Class<?> inner)
                {
                    return !serviceInterface.equals (inner) && serviceInterface.isAssignableFrom (inner);
                }
            });
        }
        catch (NoSuchElementException e)
        {
            throw new IllegalArgumentException ("Could not find a sibling enclosed implementation of"
                    + " service interface: " + serviceInterface);
        }
    }
}
