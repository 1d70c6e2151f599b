package com.torrinex.rtp.client.callers;

import com.torrinex.rtp.common.quantity.Amount;
import com.torrinex.rtp.common.quantity.Time;
import com.torrinex.rtp.core.ContextHelper;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import org.apache.thrift.async.AsyncMethodCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls the decorated caller again when a call fails with one of the retryable exceptions, up to
 * maxRetries more times. Sync calls retry in a loop; async calls retry on a retry thread, started
 * from the failure callback, with the caller's context headers, and the caller's callback sees
 * only the final outcome.
 */
public class RetryingCaller extends CallerDecorator
{
    private static final Logger LOGGER = LoggerFactory.getLogger(RetryingCaller.class);
    // A failure callback runs on the select thread, which must not wait there for a pooled connection.
    private static final ExecutorService RETRY_EXECUTOR = Executors.newCachedThreadPool(
            new ThreadFactoryBuilder().setNameFormat("rtp-retry-%d").setDaemon(true).build());

    private final int maxRetries;
    private final ImmutableSet<Class<? extends Exception>> retryableExceptions;
    private final boolean debug;
    private final String serviceName;

    public RetryingCaller(Caller decoratedCaller, boolean async, int maxRetries,
                          ImmutableSet<Class<? extends Exception>> retryableExceptions, boolean debug, String serviceName)
    {
        super(decoratedCaller, async, serviceName);
        this.maxRetries = maxRetries;
        this.retryableExceptions = retryableExceptions;
        this.debug = debug;
        this.serviceName = serviceName;
    }

    @Override
    public Object call(final Method method, final Object[] args, @Nullable final AsyncMethodCallback<?> callback,
                       @Nullable final Amount<Long, Time> connectTimeoutOverride) throws Throwable
    {
        final AtomicInteger retries = new AtomicInteger();
        if (callback == null)
        {
            while (true)
            {
                try
                {
                    return invoke(method, args, null, null, connectTimeoutOverride);
                }
                catch (Exception e)
                {
                    if (!shouldRetry(method, e, retries))
                    {
                        throw e;
                    }
                }
            }
        }

        // the retry thread writes the message heads from its own context: a copy of the caller's
        final Map<String, String> headers = ContextHelper.getHeaders() == null ? null
                : new HashMap<String, String>(ContextHelper.getHeaders());
        ResultCapture capture = new ResultCapture()
        {
            @Override
            public void success()
            {
            }

            @Override
            public boolean fail(Exception e)
            {
                if (!shouldRetry(method, e, retries))
                {
                    return true;
                }
                final ResultCapture capture = this;
                RETRY_EXECUTOR.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            ContextHelper.addHeaders(headers);
                            // failures of the new attempt come back here through the callback
                            invoke(method, args, callback, capture, connectTimeoutOverride);
                        }
                        catch (Throwable t)
                        {
                            callback.onError(t instanceof Exception ? (Exception) t : new RuntimeException(t));
                        }
                        finally
                        {
                            ContextHelper.clear();
                        }
                    }
                });
                return false;
            }
        };
        return invoke(method, args, callback, capture, connectTimeoutOverride);
    }

    private boolean shouldRetry(Method method, Exception e, AtomicInteger retries)
    {
        if (!isRetryable(e) || retries.get() >= maxRetries)
        {
            return false;
        }
        int retry = retries.incrementAndGet();
        LOGGER.warn("call {}.{} failed ({}), retry {} of {}.", serviceName, method.getName(), e, retry, maxRetries);
        if (debug)
        {
            LOGGER.info("failure of {}.{} before retry {}.", serviceName, method.getName(), retry, e);
        }
        return true;
    }

    private boolean isRetryable(Exception e)
    {
        for (Class<? extends Exception> type : retryableExceptions)
        {
            if (type.isInstance(e))
            {
                return true;
            }
        }
        return false;
    }
}
