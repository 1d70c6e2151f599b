/*
 * Sends an already prepared Thrift async call as one HTTP POST and completes the call from the
 * reply. execute builds the request from the call's write buffer and hands it to a
 * FutureRequestExecutionService. The response handler turns a 200 reply into bytes, and the
 * callback stores those bytes as the call's frame buffer and runs the user callback, or reports
 * failures through the call's onError. Stream-style read and write are refused, because all
 * traffic goes through execute.
 */
package com.torrinex.rtp.async.client;

import com.torrinex.rtp.core.ContextHelper;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.FutureRequestExecutionService;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.thrift.async.AsyncMethodCallback;
import org.apache.thrift.async.TAsyncMethodCall;
import org.apache.thrift.transport.TTransportException;

public class AsyncHttpClientTransport extends AsyncClientTransport {

	private String url;
	public HttpClient httpClient;
	public FutureRequestExecutionService futureService;

	public AsyncHttpClientTransport(String address) {
		this.url = address;
		httpClient = HttpClientBuilder.create().build();
		// The pool has one thread, so requests from this transport run one at a time in the order
		// they are submitted.
		futureService = new FutureRequestExecutionService(httpClient, Executors.newFixedThreadPool(1));
	}

	@Override
	public boolean isOpen() {
		// 客户端的连接状态始终为true
		return true;
	}

	@Override
	public void open() throws TTransportException {
		// 不提供建立连接的接口, 在当前对象新建时就完成所有初始化.
	}

	@Override
	public void close() {
		// The HttpClient interface does not declare close, so the client is closed only when its
		// runtime type is Closeable. Errors while closing are swallowed.
		if (httpClient instanceof Closeable) {
			IOUtils.closeQuietly((Closeable) httpClient);
		}
		IOUtils.closeQuietly(futureService);
	}

	@Override
	public int read(byte[] buf, int off, int len) throws TTransportException {
		// Raw byte reads and writes are not supported; calls must go through execute.
		throw new TTransportException("NOT SUPPORT!");
	}

	@Override
	public void write(byte[] buf, int off, int len) throws TTransportException {
		throw new TTransportException("NOT SUPPORT!");
	}

	// 调用本方法前, methodcall已经调用过prepareMethodCall, 注册好回调函数.
	public void execute(final TAsyncMethodCall<?> methodCall) throws TTransportException {
		HttpPost post = null;
		try {
			if (StringUtils.startsWith(url, "http")) {
				post = new HttpPost(url);
			} else {
				post = new HttpPost("http://" + url);
			}

			post.setHeader("Content-Type", "application/x-thrift");
			post.setHeader("Accept", "application/x-thrift");
			post.setHeader("User-Agent", "Java/THttpClient/HC");
			// The body is the backing array of the frame buffer that prepareMethodCall filled.
			post.setEntity(new ByteArrayEntity(methodCall.getWriteFrameBuffer().array()));

			ResponseHandler<byte[]> responseHandler = new ResponseHandler<byte[]>() {

				@Override
				public byte[] handleResponse(final HttpResponse response) throws ClientProtocolException, IOException {
					InputStream is = null;
					try {
						is = response.getEntity().getContent();
						int responseCode = response.getStatusLine().getStatusCode();
						// Any status other than 200 becomes a ClientProtocolException, so the
						// request counts as failed.
						if (responseCode != HttpStatus.SC_OK) {
							throw new ClientProtocolException("HTTP Response code: " + responseCode);
						}
						byte[] bufferBytes = IOUtils.toByteArray(is);
						EntityUtils.consumeQuietly(response.getEntity());
						return bufferBytes;
					} finally {
						// The stream is closed both after a normal read and after the non-200
						// throw.
						IOUtils.closeQuietly(is);
					}
				}
			};

			FutureCallback<byte[]> futureCallback = new FutureCallback<byte[]>() {

				@Override
				public void completed(byte[] result) {
					// The call is marked finished and given the reply bytes before its result is
					// read below.
					methodCall.setFinished(true);
					methodCall.setFrameBuffer(ByteBuffer.wrap(result));

					@SuppressWarnings("unchecked")
					AsyncMethodCallback<Object> callback = (AsyncMethodCallback<Object>) methodCall
							.getCallback();
					// A call with no callback skips straight to the client notification. An
					// exception from the callback or from decoding the result goes to failed, and
					// the client notification below still runs afterward.
					if (null != callback) {
						try {
							callback.onComplete(methodCall.getResult());
						} catch (Exception e) {
							failed(e);
						}
					}

					methodCall.getClient().onComplete();
					// reply heads are for this call's callback only
					ContextHelper.clear();
				}

				@Override
				public void failed(Exception ex) {

					// Errors from the request, from the response handler and from the success path
					// all end here.
					methodCall.onError(ex);
					ContextHelper.clear();
				}

				@Override
				public void cancelled() {

				}
			};
			// This returns at once; the null context lets the service use its default.
			futureService.execute(post, null, responseHandler, futureCallback);

		} catch (Exception e) {
			// If submission fails, the post is aborted, if it was built, and the error is rethrown
			// as a TTransportException. The manager's loop then passes it to the call's onError.
			if (null != post) {
				post.abort();
			}

			throw new TTransportException(e);
		}

	}
}
