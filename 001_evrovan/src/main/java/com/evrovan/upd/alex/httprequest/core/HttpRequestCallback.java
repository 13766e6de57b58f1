package com.evrovan.upd.alex.httprequest.core;

/**
 * Receives the outcome of one HttpRequest. code is the HTTP status with the body as entity, or a
 * negative HttpRequestConstants code: -3 (no response) and -4 (no entity) with a null entity, -13
 * (IO error), -14 (protocol error) and -15 (timeout) with a message. Async requests call it on the
 * UI thread, sync requests on the calling thread.
 */
public interface HttpRequestCallback {

	void onResponse(int code, String entity);
}
