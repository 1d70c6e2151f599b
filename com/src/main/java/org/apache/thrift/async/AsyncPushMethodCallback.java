package org.apache.thrift.async;

public interface AsyncPushMethodCallback<T> extends AsyncMethodCallback<T> {
  /**
   * Called when an entire response has been read from the server. Called
   * from the TAsyncManager thread, so be quick about it.
   */
  @Override
  public void onComplete(T response) throws Exception;

  /**
   * Called if there's an error. Called from the TAsyncManager thread.
   */
  @Override
  public void onError(Exception exception);
}
