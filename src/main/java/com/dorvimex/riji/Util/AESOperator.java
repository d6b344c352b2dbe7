/*
 * Encrypts a UTF-8 string with AES in CBC mode and PKCS5 padding, and returns the cipher bytes as
 * one line of Base64.
 */
package com.dorvimex.riji.Util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) with the key and IV the caller passes; the result is Base64 text.
 * With a fixed key and IV the same password always gives the same text, which is what the
 * server compares at login.
 */
public class AESOperator {

    /**
     * The key and IV are taken as their UTF-8 bytes: the key must give 16, 24 or 32 bytes and the
     * IV 16, or init throws. A 5-byte plaintext pads to one 16-byte block, which gives 24 Base64
     * characters.
     */
    public static String Encrypt(String plain, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes("UTF-8"));
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));
        // NO_WRAP leaves out line breaks, so the text can go into a form field as one value.
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }
}
