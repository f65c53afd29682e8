package com.xd.sdklib.helper.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

/**
 * The HTTP library's client, plus a post that carries the caller's authorization header.
 */
public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {

	/** Requests that have run and whose answers the main looper has yet to deliver. */
	private final Set<Runnable> undelivered = Collections.synchronizedSet(new HashSet<Runnable>());

	/**
	 * The library's responder holds its handler only weakly once the request has run, so a garbage
	 * collection could drop an answer before the main looper delivers it. The client's pool keeps each
	 * request, and so its handler, until the looper has handled what that request sent.
	 */
	public AsyncHttpClient() {
		final Handler main = new Handler(Looper.getMainLooper());
		// Ten fixed threads and an unbounded queue: extra requests wait rather than fail.
		setThreadPool(new ThreadPoolExecutor(10, 10, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>()) {
			@Override
			public Future<?> submit(final Runnable request) {
				// The library's runnable is wrapped, so the set holds it for as long as its answer
				// is pending.
				return super.submit(new Runnable() {
					@Override
					public void run() {
						// Added before it runs, so the handler is held while the request is in
						// flight.
						undelivered.add(request);
						try {
							request.run();
						} finally {
							// The looper handles messages in order. Posted after the run, the
							// removal comes behind every answer the request sent, and in finally
							// it happens even if the run throws.
							main.post(new Runnable() {
								@Override
								public void run() {
									undelivered.remove(request);
								}
							});
						}
					}
				});
			}
		});
	}

	public RequestHandle postAddHeader(Context context, String url, HttpEntity entity, String contentType,
			ResponseHandlerInterface responseHandler, String header) {
		// The value is sent as given, for example "Bearer " plus the token from XDServerService.
		return post(context, url, new Header[] { new BasicHeader("Authorization", header) }, entity, contentType,
				responseHandler);
	}
}
