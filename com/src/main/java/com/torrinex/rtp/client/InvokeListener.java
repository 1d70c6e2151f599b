package com.torrinex.rtp.client;

import java.lang.reflect.Method;

/**
 * interface for customs's listener of invocation,#beforeExecute #afterExecute will get invcoke argument 
 * and #onException will get a InvokerResult that contains the information of return Value 
 * or throwed exception.
 *
 */
public interface InvokeListener {
	/**
	 * Receives the proxy, method and arguments of each call. afterExecute also gets the returned
	 * value.
	 */
	public void beforeExecute(Object proxy,Method method,Object[] args); 
	public void afterExecute(Object proxy,Method method,Object[] args,Object returnValue); 
	/**
	 * called when an exception was thrown.
	 * <p>this method has a return value for you to build a result,
	 * if no returnValue,pls return null.
	 * @param proxy
	 * @param method
	 * @param args
	 * @param e
	 */
	public InvokeResult onException(Object proxy,Method method,Object[] args,Throwable e);
}
