/*
 * Stand-in: replaces MD5 of the com.android.pc (Android IOC) library.
 * Md5(s) is the lower-case hex MD5 of s in UTF-8.
 */
package com.android.pc.util;

import java.security.MessageDigest;

public class MD5 {

    public static String Md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
