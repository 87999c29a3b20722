package com.lanvolin.jcryptoki;

import java.nio.charset.StandardCharsets;

public class Utils {
    /**
     * A blank-padded (or NUL-terminated) character field of a PKCS#11 structure as a String,
     * without the padding.
     */
    public static String szToString(byte[] sz) {
        int len = 0;
        // Stops at the first NUL, then trim drops the blank padding: "ABC   " gives "ABC".
        while (len < sz.length && sz[len] != 0) {
            len++;
        }
        return new String(sz, 0, len, StandardCharsets.UTF_8).trim();
    }
}
