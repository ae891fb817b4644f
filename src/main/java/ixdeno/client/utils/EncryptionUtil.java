package ixdeno.client.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Reversible encoding of text for transport: URL-safe Base64 of the UTF-8 bytes, without line
 * breaks or padding, so the result can go into a URL or JSON as it is.
 * decode(encode(s)) returns s.
 */
public class EncryptionUtil {

    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private EncryptionUtil() {}

    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), FLAGS);
    }

    /** Accepts the output of encode; trailing '=' padding is also accepted. */
    public static String decode(String encodedText) {
        return new String(Base64.decode(encodedText, FLAGS), StandardCharsets.UTF_8);
    }
}
