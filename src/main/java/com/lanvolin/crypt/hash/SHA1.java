package com.lanvolin.crypt.hash;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Holds no state; each hash is computed independently.
 */
public class SHA1 {

    public SHA1() {
        super();
    }

    /**
     * Returns the 20-byte SHA-1 digest of data. A new MessageDigest is taken on each call, so one
     * instance may be shared between threads.
     */
    public byte[] getSHA1Hash(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to happen.
            throw new RuntimeException(e.toString());
        }
    }
}
