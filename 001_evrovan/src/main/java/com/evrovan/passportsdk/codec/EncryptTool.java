package com.evrovan.passportsdk.codec;

import android.text.TextUtils;

import com.evrovan.passportsdk.util.Base64;

public class EncryptTool {
	
	static{ System.loadLibrary("sogouupdcore"); }
	
	/**
	 * The library loads when the class initializes; if it is missing, first use of the class
	 * fails.
	 */
	private static native byte[] encryptAES(byte[] contents);
	private static native byte[] decryptAES(byte[] contents);
	
	/**
	 * Null or empty input returns null. Text uses the platform default charset both ways.
	 */
	public static String encryptAES(String data){
		if (TextUtils.isEmpty(data) ) {
			return null;
		}
		
		byte[] encryData = encryptAES(data.getBytes());
		if (encryData == null ) {
			return null;
		}
		
		return Base64.encode(encryData);
	}
	
	public static String decryptAES(String data){
		if (TextUtils.isEmpty(data) ) {
			return null;
		}
		
		byte[] decryData = decryptAES(Base64.decode(data));
		if (decryData == null ) {
			return null;
		}
		
		return new String(decryData);
	}
}
