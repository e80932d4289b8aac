/*
 * Two static helpers: one tells whether scoped storage is in force for this app, the other
 * shortens an MD5 digest to 16 hex digits.
 */
package com.galviza.boomplaycore.util;

import android.os.Build;
import android.os.Environment;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppCommonUtil {

    public static boolean isScopedStorageOpened() {
        // True only from Android Q on and when the app does not keep legacy external storage;
        // below Q the second call is never made.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy();
    }

    /**
     * The middle 16 of the 32 hex digits of the string's MD5.
     */
    public static String md5Of16(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            // %032x pads with leading zeros so the digest always has 32 digits, which keeps
            // substring(8, 24) in range.
            return String.format("%032x", new BigInteger(1, digest)).substring(8, 24);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
