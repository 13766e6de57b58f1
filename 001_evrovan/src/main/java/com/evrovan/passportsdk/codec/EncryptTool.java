package com.evrovan.passportsdk.codec;

import android.text.TextUtils;

import com.evrovan.passportsdk.util.Base64;

public class EncryptTool {
	
	static{
		try {
			System.loadLibrary("sogouupdcore");
		} catch (UnsatisfiedLinkError e) {
			// not on java.library.path: the host gives its path through setLibraryPath
		}
	}

	/**
	 * Loads the native library from the given file, for hosts that keep it outside the library path.
	 */
	public static void setLibraryPath(String path) {
		System.load(path);
	}
	
	/**
	 * The library loads when the class initializes (or through setLibraryPath); if it is missing,
	 * first use of a native method fails.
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
	
	public static String encrypt(String data){
		return encryptAES(data);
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
