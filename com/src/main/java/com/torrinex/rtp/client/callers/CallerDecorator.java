/*
 * Runs a call through the wrapped caller and reports its outcome to an optional ResultCapture. For
 * async calls the capture goes with the callback instead, and errors are delivered to the callback
 * rather than thrown.
 */
package com.torrinex.rtp.client.callers;

import com.torrinex.rtp.common.quantity.Amount;
import com.torrinex.rtp.common.quantity.Time;

import java.lang.reflect.Method;

import javax.annotation.Nullable;

import org.apache.thrift.async.AsyncMethodCallback;

/**
 * Base for callers that wrap another caller and report the outcome of each call to a result capture.
 */
abstract class CallerDecorator implements Caller
{
    private final Caller decoratedCaller;
    private final boolean async;
    private final String serviceName;

    CallerDecorator(Caller decoratedCaller, boolean async, String serviceName)
    {
        this.decoratedCaller = decoratedCaller;
        this.async = async;
        this.serviceName = serviceName;

    }

    /**
     * With a callback, the capture is paired with it in a WrappedMethodCallback; without one, the
     * capture hears of success or failure directly here.
     */
    protected final Object invoke(Method method, Object[] args, @Nullable AsyncMethodCallback<?> callback,
                                  @Nullable ResultCapture capture, @Nullable Amount<Long, Time>connectTimeoutOverride)
            throws Throwable
    {
        if (callback != null)
        {
            callback = new WrappedMethodCallback(callback, capture);
        }

        try
        {
            Object result = decoratedCaller.call(method, args, callback, connectTimeoutOverride);

            if (callback == null && capture != null)
            {
                capture.success();
            }

            return result;
        }
        catch (Exception t)
        {
            // A failure raised during an async call goes to the wrapped callback and null is
            // returned, so nothing is thrown to the caller.
            if(callback != null)
            {
            	callback.onError(t);
            	return null;
            }
            else if (capture != null)
            {
                capture.fail(t);
            }

            throw t;
        }
    }
    
    /**
     * Returns the flag given at construction.
     */
    boolean isAsync()
    {
    	return this.async;
    }
}
