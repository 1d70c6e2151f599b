package com.torrinex.rtp.registry;

/**
 * A registry call queued for ExecuteThread. run() does the call through doRun(); when it throws,
 * ExecuteThread hands the failure to the exception listener.
 *
 * @param <T> type of the call's result
 */
public abstract class RegistryCall<T> implements Runnable {

    private ExceptionListener exceptionListener;

    @Override
    public void run() {
        doRun();
    }

    protected abstract void doRun();

    public ExceptionListener getExceptionListener() {
        return exceptionListener;
    }

    public void setExceptionListener(ExceptionListener exceptionListener) {
        this.exceptionListener = exceptionListener;
    }

    public interface ExceptionListener {
        void onException(Exception exception);
    }
}
