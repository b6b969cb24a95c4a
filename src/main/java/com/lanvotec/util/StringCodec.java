package com.lanvotec.util;

/**
 * Encodes the app secret into the form that is kept in memory and prefixed to signed texts.
 */
public class StringCodec {

    public static String encode(String s) {
        return HashUtils.hash(s);
    }
}
