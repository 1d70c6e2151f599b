package com.torrinex.rtp.client.callers;

import javax.annotation.Nullable;

import org.apache.thrift.async.AsyncMethodCallback;

/**
 * Tells the capture the outcome of an async call before handing it to the wrapped callback; a
 * failure reaches the callback only when the capture lets it through.
 */
class WrappedMethodCallback<T> implements AsyncMethodCallback<T>
{
    private final AsyncMethodCallback<T> callback;
    private final ResultCapture capture;

    WrappedMethodCallback(AsyncMethodCallback<T> callback, @Nullable ResultCapture capture)
    {
        this.callback = callback;
        this.capture = capture;
    }

    @Override
    public void onComplete(T response) throws Exception
    {
        if (capture != null)
        {
            capture.success();
        }
        callback.onComplete(response);
    }

    @Override
    public void onError(Exception exception)
    {
        if (capture == null || capture.fail(exception))
        {
            callback.onError(exception);
        }
    }
}
