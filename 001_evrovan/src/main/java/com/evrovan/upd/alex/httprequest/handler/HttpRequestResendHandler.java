package com.evrovan.upd.alex.httprequest.handler;

import java.io.IOException;

import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

/**
 * Decides whether a failed request is sent again. HttpRequest gives one to its client, and the async
 * and sync handlers each keep their own for their resend loops. executionCount is the number of the
 * attempt that just failed, starting at 1, so with a max count of n the request is sent at most n + 1
 * times.
 */
public class HttpRequestResendHandler implements HttpRequestRetryHandler {

	/**
	 * Retries after the first attempt, unless setMaxCount changes it.
	 */
	private static final int DEFAULT_MAX_COUNT = 1;

	private int mMaxCount = DEFAULT_MAX_COUNT;

	public void setMaxCount(int maxCount) {
		// A negative count would mean no retry, the same as 0.
		mMaxCount = maxCount < 0 ? 0 : maxCount;
	}

	@Override
	public boolean retryRequest(IOException exception, int executionCount,
			HttpContext context) {
		if (exception == null) {
			return false;
		}
		// A thread that was asked to stop does not send again.
		if (Thread.currentThread().isInterrupted()) {
			return false;
		}
		return executionCount <= mMaxCount;
	}
}
