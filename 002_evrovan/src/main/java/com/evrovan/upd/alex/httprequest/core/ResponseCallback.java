package com.evrovan.upd.alex.httprequest.core;

/**
 * Another name for HttpRequestCallback: onResponse(statusCode, content) with the same codes.
 */
public interface ResponseCallback extends HttpRequestCallback {
}
