/*
 * Holds an HTTP status code and raw body bytes, decodes the body as UTF-8 on demand, and treats
 * codes 200 to 299 as success.
 */
package com.evrovan.plus.model;

import java.io.UnsupportedEncodingException;

/**
 * HTTP请求结果：状态码和响应体
 */
public class Response {

	// HTTP状态码
	private final int code;
	// 响应体，可能为null
	private final byte[] body;

	public Response(int code, byte[] body) {
		this.code = code;
		this.body = body;
	}

	public int getCode() {
		return code;
	}

	// 响应体按UTF-8解码，没有响应体时返回null
	public String getBodyString() {
		if (body == null) return null;
		try {
			return new String(body, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Falls back to the platform default charset; Java guarantees UTF-8, so this branch is
			// not expected to run.
			return new String(body);
		}
	}

	// 2xx
	public boolean isSuccessful() {
		return code >= 200 && code < 300;
	}

	@Override
	public String toString() {
		return "Response{code=" + code + ", body=" + getBodyString() + "}";
	}
}
