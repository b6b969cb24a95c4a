package com.lanvotec.util;

/**
 * The form in which a password is sent to the server: its hash, never the plain text.
 */
public class PasswordUtil {

    public static String encode(String password) {
        return HashUtils.hash(password);
    }
}
