/*
 * Encrypts and decrypts strings with AES through a lazily created singleton whose 16-byte key
 * comes from SecureRandom when getInstance first builds it. Output has the form "<character
 * count>_<Base64 of cipher text>", and decryption trims the decrypted text back to that count.
 * Typed helpers for long, int, boolean and long[] turn values into decimal or comma-joined text
 * before calling encrypt, and parse the result of decrypt afterwards, returning null or a fallback
 * on bad text. staticEncrypt and staticDecrypt use the same steps and format with a key built from
 * constantKey instead. Cipher setup and processing exceptions yield null rather than propagating.
 */
package com.valdetec.texter.util;

import android.util.Base64;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.ArrayUtils;

public class Cryptographer {

    private static final String TAG = Cryptographer.class.getName();

    /**
     * Shared by all four cipher routines; zero-byte padding fills the last block with zeros, which
     * is why the plain-text length is carried in the output and used to cut the decrypted text.
     */
    private static String AES_MODE="AES/ECB/ZeroBytePadding";

    private static Cryptographer instance=null;

    /**
     * Set only by the constructor and not written anywhere else, so text from encrypt can be
     * decrypted by decrypt only while the same process holds this key.
     */
    private static SecretKeySpec secretKeySpec = null;

    /**
     * Separates the length prefix from the Base64 body; decrypt splits at the first occurrence,
     * and Base64.DEFAULT output uses + and / rather than _, so the body itself never contains it.
     */
    private static String DELIMITER = "_";

    // Placeholder key
    private static byte[] constantKey = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00};

    /**
     * Draws a fresh 16-byte AES key and stores it in the static field.
     */
    private Cryptographer() {
        byte[] bytes = new byte[16];

        new SecureRandom().nextBytes(bytes);

        secretKeySpec = new SecretKeySpec(bytes, "AES");
    }

    /**
     * synchronized so concurrent first calls create only one instance and therefore only one key.
     */
    public static synchronized Cryptographer getInstance()
    {
        if (null==instance)
        {
            instance = new Cryptographer();
        }

        return instance;
    }

    /**
     * Returns null for null input or any cipher exception. Example: "12345" has 5 characters, its
     * 5 bytes are padded into one 16-byte block, and the result is "5_" followed by the Base64 of
     * those 16 bytes.
     */
    public String encrypt(String input)
    {
        if (null==input)
        {
            return null;
        }

        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(AES_MODE);

        } catch (NoSuchAlgorithmException e) {
            return null;

        } catch (NoSuchPaddingException e) {
            return null;
        }

        if (null==cipher)
        {
            return null;
        }

        try {
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);

        } catch (InvalidKeyException e) {
            return null;
        }

        int len = 0;

        // getBytes uses the platform default charset; the prefix written below counts characters,
        // not these bytes, and decrypt cuts the decoded string by that character count.
        byte[] plain = input.getBytes();

        // getOutputSize reserves room for the padded result so update and doFinal can write into
        // one array; update's return value becomes the offset where doFinal continues.
        byte[] encrypted = new byte[cipher.getOutputSize(plain.length)];

        try {
            len = cipher.update(plain, 0, plain.length, encrypted, 0);

        } catch (ShortBufferException e) {
            return null;
        }

        try {
            len = cipher.doFinal(encrypted, len);

        } catch (BadPaddingException e) {
            return null;

        } catch (IllegalBlockSizeException e) {
            return null;
        } catch (ShortBufferException e) {
            return null;
        }

        return input.length() + DELIMITER + Base64.encodeToString(encrypted, Base64.DEFAULT);
    }

    /**
     * Reverses encrypt: parses the length prefix, decodes the Base64 body, decrypts with the same
     * key and keeps the first textLength characters so trailing padding zeros are dropped. Cipher
     * exceptions give null, but a missing "_" makes indexOf return -1 and substring throw, and a
     * non-numeric prefix makes parseInt throw; neither is caught here.
     */
    public String decrypt(String input)
    {
        if (null==input)
        {
            return null;
        }

        int delimIndex=input.indexOf(DELIMITER);
        int textLength= Integer.parseInt(input.substring(0, delimIndex));

        byte[] encrypted = Base64.decode(input.substring(delimIndex+1), Base64.DEFAULT);

        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(AES_MODE);

        } catch (NoSuchAlgorithmException e) {
            return null;

        } catch (NoSuchPaddingException e) {
            return null;
        }

        if (null==cipher)
        {
            return null;
        }

        try {
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);

        } catch (InvalidKeyException e) {
            return null;
        }

        int len = 0;

        byte[] decrypted = new byte[cipher.getOutputSize(encrypted.length)];

        try {
            len = cipher.update(encrypted, 0, encrypted.length, decrypted, 0);

        } catch (ShortBufferException e) {
            return null;
        }

        try {
            len = cipher.doFinal(decrypted, len);

        } catch (BadPaddingException e) {
            return null;

        } catch (IllegalBlockSizeException e) {
            return null;
        } catch (ShortBufferException e) {
            return null;
        }

        // new String decodes with the default charset; substring throws if textLength exceeds the
        // decoded length.
        return new String(decrypted).substring(0,textLength);
    }

    /**
     * Encrypts the decimal text, so 42 becomes the encryption of "42".
     */
    public String encryptLong(long toEncrypt)
    {
        return encrypt(String.valueOf(toEncrypt));
    }

    /**
     * Long.parseLong throws NumberFormatException for null as well as malformed text, so both a
     * failed decryption and a non-numeric result give null.
     */
    public Long decryptLong(String toDecrypt)
    {
        String s=decrypt(toDecrypt);
        Long result=null;
        try
        {
            result=Long.parseLong(s);
        }
        catch (NumberFormatException ex)
        {
            result=null;
        }

        return result;
    }

    /**
     * Substitutes ifNull when decryptLong gives null, then unboxes.
     */
    public long decryptLong(String toDecrypt, long ifNull)
    {
        Long result=decryptLong(toDecrypt);

        if (result==null)
        {
            result=Long.valueOf(ifNull);
        }

        return result;
    }

    public String encryptInt(int toEncrypt)
    {
        return encrypt(String.valueOf(toEncrypt));
    }

    /**
     * Same rule as decryptLong: a null decryption or non-numeric text gives null.
     */
    public Integer decryptInt(String toDecrypt)
    {
        String s=decrypt(toDecrypt);
        Integer result=null;
        try
        {
            result=Integer.parseInt(s);
        }
        catch (NumberFormatException ex)
        {
            result=null;
        }

        return result;
    }

    /**
     * Substitutes ifNull when decryptInt gives null, then unboxes.
     */
    public int decryptInt(String toDecrypt, int ifNull)
    {
        Integer result=decryptInt(toDecrypt);

        if (result==null)
        {
            result=Integer.valueOf(ifNull);
        }

        return result;
    }

    /**
     * Null or empty arrays give null. Example: {3, -7} builds ",3,-7", and deleting the leading
     * comma leaves "3,-7" to encrypt.
     */
    public String encryptLongArray(long[] toEncrypt)
    {
        if (null==toEncrypt || 0==toEncrypt.length)
        {
            return null;
        }

        StringBuilder stringBuilder=new StringBuilder();
        for (long arrayElement : toEncrypt)
        {
            stringBuilder.append(",").append(arrayElement);
        }

        return encrypt(stringBuilder.deleteCharAt(0).toString());
    }

    /**
     * A null decryption gives an empty array; pieces that are not valid longs are logged and
     * skipped, so the result can be shorter than the array that was encrypted.
     */
    public long[] decryptLongArray(String toDecrypt)
    {
        String s=decrypt(toDecrypt);
        String[] ss=(null==s) ? new String[0] : s.split(",");

        long[] res=new long[0];

        for (int i=0;i<ss.length;i++)
        {
            try
            {
                // ArrayUtils.add returns a new array one element longer, so each element copies
                // the array built so far.
                res=ArrayUtils.add(res, Long.parseLong(ss[i]));
            }
            catch (NumberFormatException ex)
            {
                Log.e(TAG, ex.getMessage());
            }
        }

        return res;
    }

    public String encryptBoolean(boolean toEncrypt)
    {
        return encrypt(String.valueOf(toEncrypt));
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any case and false for everything else,
     * including null from decrypt.
     */
    public boolean decryptBoolean(String toDecrypt)
    {
        String s=decrypt(toDecrypt);
        try
        {
            return Boolean.parseBoolean(s);
        }
        catch (Exception e){
            return false;
        }
    }

    /**
     * Same steps as decrypt but with a key built from constantKey on each call, so it does not
     * depend on the singleton's random key and leaves secretKeySpec untouched.
     */
    public String staticDecrypt(String input)
    {
        SecretKeySpec spec = new SecretKeySpec(constantKey, "AES");

        if (null==input)
        {
            return null;
        }

        int delimIndex=input.indexOf(DELIMITER);
        int textLength= Integer.parseInt(input.substring(0, delimIndex));

        byte[] encrypted = Base64.decode(input.substring(delimIndex+1), Base64.DEFAULT);

        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(AES_MODE);

        } catch (NoSuchAlgorithmException e) {
            return null;

        } catch (NoSuchPaddingException e) {
            return null;
        }

        if (null==cipher)
        {
            return null;
        }

        try {
            cipher.init(Cipher.DECRYPT_MODE, spec);

        } catch (InvalidKeyException e) {
            return null;
        }

        int len = 0;

        byte[] decrypted = new byte[cipher.getOutputSize(encrypted.length)];

        try {
            len = cipher.update(encrypted, 0, encrypted.length, decrypted, 0);

        } catch (ShortBufferException e) {
            return null;
        }

        try {
            len = cipher.doFinal(decrypted, len);

        } catch (BadPaddingException e) {
            return null;

        } catch (IllegalBlockSizeException e) {
            return null;
        } catch (ShortBufferException e) {
            return null;
        }

        return new String(decrypted).substring(0,textLength);
    }

    /**
     * Same output format as encrypt, under the constantKey key, so its results are read back by
     * staticDecrypt.
     */
    public String staticEncrypt(String input) {

        SecretKeySpec spec = new SecretKeySpec(constantKey, "AES");

        if (null==input)
        {
            return null;
        }

        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(AES_MODE);

        } catch (NoSuchAlgorithmException e) {
            return null;

        } catch (NoSuchPaddingException e) {
            return null;
        }

        if (null==cipher)
        {
            return null;
        }

        try {
            cipher.init(Cipher.ENCRYPT_MODE, spec);

        } catch (InvalidKeyException e) {
            return null;
        }

        int len = 0;

        byte[] plain = input.getBytes();

        byte[] encrypted = new byte[cipher.getOutputSize(plain.length)];

        try {
            len = cipher.update(plain, 0, plain.length, encrypted, 0);

        } catch (ShortBufferException e) {
            return null;
        }

        try {
            len = cipher.doFinal(encrypted, len);

        } catch (BadPaddingException e) {
            return null;

        } catch (IllegalBlockSizeException e) {
            return null;
        } catch (ShortBufferException e) {
            return null;
        }

        return input.length() + DELIMITER + Base64.encodeToString(encrypted, Base64.DEFAULT);
    }
}
