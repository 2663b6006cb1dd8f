package com.p1.mobile.p1android.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Hashes contact addresses for matching on the server: lowercase hex MD5 of the UTF-8 bytes.
 * Emails are trimmed and lowercased first; numbers keep their digits only, then the last N of
 * them (all of them when shorter). The server hashes its own addresses the same way.
 */
public class Md5Utils {

    public static String encode(String email) {
        return md5(email.trim().toLowerCase(Locale.US));
    }

    public static String encodeLast11(String number) {
        return encodeLast(number, 11);
    }

    public static String encodeLast8(String number) {
        return encodeLast(number, 8);
    }

    public static String encodeLast6(String number) {
        return encodeLast(number, 6);
    }

    private static String encodeLast(String number, int digits) {
        String d = TextUtil.removeNonNumerics(number);
        return md5(d.substring(Math.max(0, d.length() - digits)));
    }

    private static String md5(String s) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
