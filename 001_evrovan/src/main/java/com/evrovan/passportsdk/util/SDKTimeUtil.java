package com.evrovan.passportsdk.util;

public class SDKTimeUtil {

	/**
	 * Now, as epoch milliseconds in text, e.g. "1111111111111".
	 */
	public static String getCurrentTime() {
		return String.valueOf(System.currentTimeMillis());
	}
}
