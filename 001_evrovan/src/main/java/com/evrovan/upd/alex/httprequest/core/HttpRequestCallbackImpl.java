package com.evrovan.upd.alex.httprequest.core;

/**
 * The callback HttpRequest uses when it is given none: the response is dropped.
 */
public class HttpRequestCallbackImpl implements HttpRequestCallback {

	@Override
	public void onResponse(int code, String entity) {
		// nobody listens
	}
}
