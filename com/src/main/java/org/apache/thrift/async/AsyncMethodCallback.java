package org.apache.thrift.async;

public interface AsyncMethodCallback<T> {
  /**
   * Called when an entire response has been read from the server. Called
   * from the TAsyncManager thread, so be quick about it.
   */
  public void onComplete(T response) throws Exception;

  /**
   * Called if there's an error. Called from the TAsyncManager thread.
   */
  public void onError(Exception exception);
}
