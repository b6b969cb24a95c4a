package com.lanvotec.util;

/**
 * Derives the text key CryptoUtils takes from a seed; the same seed gives the same key.
 */
public class KeyUtils {

    public static String generateKey(String seed) {
        return HashUtils.hash(seed);
    }
}
