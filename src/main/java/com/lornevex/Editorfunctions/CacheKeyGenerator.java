/*
 * Turns an image uri into a fixed-length hexadecimal name for its disk cache file.
 */
package com.lornevex.Editorfunctions;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Names the disk cache file of an image: the MD5 of its uri in hex.
 */
public class CacheKeyGenerator {

    public String generate(String uri) {
        try {
            StringBuilder key = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(uri.getBytes(StandardCharsets.UTF_8))) {
                // Each byte, negative ones included, becomes two lowercase hex digits, so the
                // 16-byte MD5 always gives a 32-character key.
                key.append(String.format("%02x", b));
            }
            return key.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
