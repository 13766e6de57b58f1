/*
 * Converts between bytes and Base64 text. encode packs each three input bytes into a 24-bit int
 * and writes four 6-bit indexes into ALPHABET; one or two trailing bytes are padded with '='.
 * decode runs the reverse through the DECODE table: it gathers 6 bits per character, writes three
 * bytes per four characters, then turns two or three leftover characters into one or two bytes.
 * The two methods share only these two static tables, which are filled once when the class loads.
 */
package com.evrovan.passportsdk.util;

/**
 * Base64 with the standard alphabet (RFC 4648), '=' padding and no line breaks. Decoding skips
 * whitespace and accepts missing padding; any other character outside the alphabet throws
 * IllegalArgumentException.
 */
public class Base64 {

    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /**
     * Reverse of ALPHABET, indexed by ASCII code; -1 marks characters outside the alphabet, which
     * is why decode checks c < 128 before indexing.
     */
    private static final int[] DECODE = new int[128];

    static {
        for (int i = 0; i < DECODE.length; i++) {
            DECODE[i] = -1;
        }
        for (int i = 0; i < ALPHABET.length; i++) {
            DECODE[ALPHABET[i]] = i;
        }
    }

    /**
     * Null gives null.
     */
    public static String encode(byte[] data) {
        if (data == null) {
            return null;
        }
        // Capacity is the exact output length, four characters per started 3-byte group; for
        // example, 5 bytes give (5+2)/3*4 = 8.
        StringBuilder sb = new StringBuilder((data.length + 2) / 3 * 4);
        int i = 0;
        while (i + 3 <= data.length) {
            // The & 0xff stops negative bytes from sign-extending into the higher bits of n.
            int n = ((data[i] & 0xff) << 16) | ((data[i + 1] & 0xff) << 8) | (data[i + 2] & 0xff);
            sb.append(ALPHABET[(n >>> 18) & 0x3f]).append(ALPHABET[(n >>> 12) & 0x3f])
                    .append(ALPHABET[(n >>> 6) & 0x3f]).append(ALPHABET[n & 0x3f]);
            i += 3;
        }
        int rest = data.length - i;
        // For the tail, one byte "M" (0x4d) becomes "TQ==", and two bytes "Ma" become "TWE=".
        if (rest == 1) {
            int n = (data[i] & 0xff) << 16;
            sb.append(ALPHABET[(n >>> 18) & 0x3f]).append(ALPHABET[(n >>> 12) & 0x3f]).append("==");
        } else if (rest == 2) {
            int n = ((data[i] & 0xff) << 16) | ((data[i + 1] & 0xff) << 8);
            sb.append(ALPHABET[(n >>> 18) & 0x3f]).append(ALPHABET[(n >>> 12) & 0x3f])
                    .append(ALPHABET[(n >>> 6) & 0x3f]).append('=');
        }
        return sb.toString();
    }

    /**
     * Null gives null.
     */
    public static byte[] decode(String str) {
        if (str == null) {
            return null;
        }
        // This is an upper bound on the output size; the three extra bytes leave room for the tail
        // written after the loop, and the copy at the end trims it to len.
        byte[] out = new byte[str.length() * 3 / 4 + 3];
        int len = 0;
        int bits = 0;
        int count = 0;
        boolean padding = false;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
                continue;
            }
            // Once '=' has been seen, any later alphabet character throws through the padding
            // check, while whitespace is still skipped.
            if (c == '=') {
                padding = true;
                continue;
            }
            int v = c < 128 ? DECODE[c] : -1;
            if (v < 0 || padding) {
                throw new IllegalArgumentException("bad base-64");
            }
            bits = (bits << 6) | v;
            count++;
            if (count == 4) {
                out[len++] = (byte) (bits >> 16);
                out[len++] = (byte) (bits >> 8);
                out[len++] = (byte) bits;
                bits = 0;
                count = 0;
            }
        }
        // A single leftover character holds only 6 bits, less than a byte. Two characters hold 12
        // bits, enough for one byte (>>4 drops the 4 extra bits). Three hold 18 bits, enough for
        // two bytes (>>10, >>2); for example, "TWE" gives 0x4d 0x61.
        if (count == 1) {
            throw new IllegalArgumentException("bad base-64");
        } else if (count == 2) {
            out[len++] = (byte) (bits >> 4);
        } else if (count == 3) {
            out[len++] = (byte) (bits >> 10);
            out[len++] = (byte) (bits >> 2);
        }
        byte[] result = new byte[len];
        System.arraycopy(out, 0, result, 0, len);
        return result;
    }
}
