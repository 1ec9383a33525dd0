package com.galsazo.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lower-case hex digits: passwords, request signatures, cache file names and
 * the Bluetooth handshake.
 */
public class PasswordEncoder {

    /**
     * Encodes a password, a signing string or a URL; null gives null.
     */
    public static String encode(String text) {
        // Unlike md5, which digests null as "".
        if (text == null) {
            return null;
        }
        return md5(text);
    }

    /**
     * MD5 of the UTF-8 bytes; null is digested as "".
     */
    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest((text == null ? "" : text).getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                // The mask keeps negative bytes to two digits, and %02x keeps the leading zero, so
                // 16 bytes always give 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
