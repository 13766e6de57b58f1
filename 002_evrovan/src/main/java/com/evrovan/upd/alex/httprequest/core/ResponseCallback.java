package com.evrovan.upd.alex.httprequest.core;

/**
 * The 002 name of HttpRequestCallback: onResponse(statusCode, content) with the same codes.
 */
public interface ResponseCallback extends HttpRequestCallback {
}
