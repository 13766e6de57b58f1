/*
 * Hashes bytes with MD5 and renders the 16-byte digest through toHex as 32 lowercase hex
 * characters.
 */
package com.evrovan.passportsdk.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * MD5 of the bytes as 32 lowercase hex characters, e.g. of a signing certificate. Null gives
     * an empty string.
     */
    public static String hexdigest(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // A missing algorithm is printed and gives "", the same as null input, so callers
            // cannot tell the two apart.
            return toHex(md.digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    private static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // >>> first widens the byte to a sign-extended int, so the & 0x0f is what keeps only
            // the high nibble; for example, byte 0xab gives 'a' then 'b'.
            out[i * 2] = HEX_DIGITS[(bytes[i] >>> 4) & 0x0f];
            out[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(out);
    }
}
