/*
 * Converts strings to and from AES ciphertext with a key built from the fixed keyValue array, and
 * carries the ciphertext as uppercase hexadecimal text. encrypt turns the string into bytes,
 * encrypts them and hex-encodes the result, while decrypt hex-decodes, decrypts and rebuilds a
 * string, so it accepts output of the same shape as encrypt produces.
 */
package com.valdetec.texter.util;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AESUtils {
    private static final byte[] keyValue = 	new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    private static final String AES_METHOD = "AES";
    private static final String HEX = "0123456789ABCDEF";

    public static String encrypt(String src) throws Exception {
        // String bytes use the platform default charset, as does new String in decrypt, so both
        // sides must run with the same charset.
        return toHex(encrypt(getRawKey(), src.getBytes()));
    }

    public static String decrypt(String src) throws Exception {
        byte[] decoded = decrypt(toByte(src));
        return new String(decoded);
    }

    private static byte[] getRawKey() throws Exception {
        SecretKey key = new SecretKeySpec(keyValue, AES_METHOD);
        return key.getEncoded();
    }

    private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, AES_METHOD);
        // Only the algorithm name is passed, so the provider chooses the default mode and padding,
        // and decrypt passes the same name so the two agree.
        Cipher cipher = Cipher.getInstance(AES_METHOD);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return cipher.doFinal(clear);
    }

    private static byte[] decrypt(byte[] encrypted) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(keyValue, AES_METHOD);
        Cipher cipher = Cipher.getInstance(AES_METHOD);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(encrypted);
    }

    public static byte[] toByte(String hexString) {
        // Two hex characters make one byte and an odd trailing character is dropped, so "0A1F"
        // gives {0x0A, 0x1F} and "0A1" gives {0x0A}.
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
        return result;
    }

    public static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2*buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private static void appendHex(StringBuffer sb, byte b) {
        // Writes the high nibble first, then the low one. Masking after the shift drops sign
        // extension, so byte -1 prints as "FF".
        sb.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
    }
}
