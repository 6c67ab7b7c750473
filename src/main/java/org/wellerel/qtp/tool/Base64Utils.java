/*
 * Converts text to and from UTF-8 Base64 with NO_WRAP, so the encoded form has no line breaks and
 * decoding gives back the original text.
 */
package org.wellerel.qtp.tool;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The stored password ("account"/"pwd") is kept Base64-encoded.
 */
public class Base64Utils {
    public static String encodeToString(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decodeToString(String base64) {
        return new String(Base64.decode(base64, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
