package com.torrinex.rtp.client.callers;

import com.torrinex.rtp.common.quantity.Amount;
import com.torrinex.rtp.common.quantity.Time;

import java.lang.reflect.Method;

import javax.annotation.Nullable;

import org.apache.thrift.async.AsyncMethodCallback;

/**
 * One link of the call chain behind a client proxy. An async call passes its callback separately
 * from the service arguments and gets its outcome through it.
 */
public interface Caller
{
    Object call(Method method, Object[] args, @Nullable AsyncMethodCallback<?> callback,
                @Nullable Amount<Long, Time> connectTimeoutOverride) throws Throwable;
}
