package com.evrovan.passportsdk.util;

import com.evrovan.passportsdk.codec.Algorithm;

import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * The SSO signing scheme, shared with the passport server:
 * <ul>
 * <li>key: the 16-byte MD5 digest of the key string's UTF-8 bytes (AES-128), so any client secret
 * or token works as a key;</li>
 * <li>cipher: AES/CBC/PKCS5Padding (codec.Algorithm) with a random 16-byte IV;</li>
 * <li>text: UTF-8 bytes in; out is Base64 (standard alphabet, '=' padding, no line breaks) of the
 * IV followed by the cipher text.</li>
 * </ul>
 */
public class EnOrDecryped {

    private static final String CHARSET = "UTF-8";
    private static final int IV_LENGTH = 16;

    /**
     * Encrypts plain text with the key, e.g. "clientId|package|sign|ct" with the client secret.
     */
    public static String encryptSSO(String plain, String key) throws Exception {
        if (plain == null) {
            throw new IllegalArgumentException("encryptSSO: plain text is null");
        }
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        byte[] encrypted = new Algorithm().encryptAES(plain.getBytes(CHARSET), deriveKey(key), iv);
        if (encrypted == null) {
            throw new Exception("encryptSSO: AES failed");
        }
        byte[] out = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.encode(out);
    }

    /**
     * Reverses encryptSSO. Text that is not Base64, too short, or that fails to decrypt with this
     * key throws.
     */
    public static String decryptSSO(String cipher, String key) throws Exception {
        if (cipher == null || cipher.length() == 0) {
            throw new IllegalArgumentException("decryptSSO: cipher text is empty");
        }
        byte[] data = Base64.decode(cipher);
        if (data == null || data.length < IV_LENGTH * 2 || (data.length - IV_LENGTH) % 16 != 0) {
            throw new IllegalArgumentException("decryptSSO: bad cipher text length");
        }
        byte[] iv = new byte[IV_LENGTH];
        byte[] encrypted = new byte[data.length - IV_LENGTH];
        System.arraycopy(data, 0, iv, 0, IV_LENGTH);
        System.arraycopy(data, IV_LENGTH, encrypted, 0, encrypted.length);
        byte[] plain = new Algorithm().decryptAES(encrypted, deriveKey(key), iv);
        if (plain == null) {
            throw new Exception("decryptSSO: AES failed");
        }
        return new String(plain, CHARSET);
    }

    private static byte[] deriveKey(String key) throws Exception {
        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException("SSO key is empty");
        }
        return MessageDigest.getInstance("MD5").digest(key.getBytes(CHARSET));
    }
}
