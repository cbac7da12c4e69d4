/*
 * Hashes text to a lowercase hex MD5 digest, returning an empty string for empty input or on any
 * failure.
 */
package com.quatatec.plus.statistic.util;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * MD5 of a string as 32 lowercase hex digits. Empty or null input gives "".
 */
public final class Md5Util {

    public static String md5(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns the signed byte into 0 to 255, so %02x always gives two
                // digits; for example, byte -1 becomes 255 and prints as ff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Failure gives the same "" as empty input, so callers cannot tell the two apart.
            return "";
        }
    }
}
