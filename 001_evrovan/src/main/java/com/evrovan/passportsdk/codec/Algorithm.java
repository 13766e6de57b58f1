/*
 * Performs AES encryption and decryption in CBC mode with PKCS5 padding. The two methods mirror
 * each other, so decrypting needs the same key and IV that were used to encrypt. Any failure, such
 * as a bad key or IV length or bad padding, prints the stack trace and returns null.
 */
package com.evrovan.passportsdk.codec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Algorithm {

    public byte[] encryptAES(byte[] contents, byte[] cryptKey, byte[] iv) {
        try {
            SecretKeySpec key = new SecretKeySpec(cryptKey, "AES");
            // The key must be 16, 24 or 32 bytes and the IV 16 bytes. Padding always adds bytes,
            // so 20 bytes of input give 32 bytes out, and 16 bytes also give 32.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivspec = new IvParameterSpec(iv);
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key, ivspec);
            return cipher.doFinal(contents);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public byte[] decryptAES(byte[] contents, byte[] cryptKey, byte[] iv) {
        try {
            SecretKeySpec key = new SecretKeySpec(cryptKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivspec = new IvParameterSpec(iv);
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, ivspec);
            return cipher.doFinal(contents);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
