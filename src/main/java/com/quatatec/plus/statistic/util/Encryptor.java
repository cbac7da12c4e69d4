/*
 * Turns a request body into Base64-encoded AES cipher text, ready to send.
 */
package com.quatatec.plus.statistic.util;

import android.util.Base64;

import com.quatatec.plus.statistic.core.LocalIdStore;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts request bodies for the collector: AES/ECB/PKCS5Padding with the UTF-8 bytes of the
 * manifest meta-data "xnplus.key" (16 characters, AES-128) as key, and the cipher text sent as
 * standard Base64 text without line breaks.
 */
public final class Encryptor {

    public static byte[] encrypt(String text) throws Exception {
        // Read again on every call. A missing value throws NullPointerException at getBytes, and a
        // key whose UTF-8 length is not 16, 24 or 32 bytes makes init throw; both go to the
        // caller.
        String key = LocalIdStore.getMetaData("xnplus.key");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // Returns the Base64 text as ASCII bytes, not a String. For example, 20 input bytes pad to
        // 32 cipher bytes, which encode to 44 characters.
        return Base64.encode(encrypted, Base64.NO_WRAP);
    }
}
