/*
 * Unchecked exception carrying only a message, caught wherever IllegalArgumentException is.
 */
package com.evrovan.plus.model;

/**
 * 参数格式不合法（appId、渠道名、事件ID等），非受检异常
 */
public class InvalidFormatException extends IllegalArgumentException {

	private static final long serialVersionUID = 1L;

	public InvalidFormatException(String message) {
		super(message);
	}
}
