package com.lanvotec.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Verifies an RSA signature (SHA1withRSA) against a Base64 X.509 public key.
 */
public class RSA {

    /**
     * @return true only when signB64 is a valid signature of content under the key; any error
     *         gives false.
     */
    public static boolean verifySign(String content, String signB64, String publicKeyB64, String charset) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(publicKeyB64, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key);
            signature.update(content.getBytes(charset));
            return signature.verify(Base64.decode(signB64, Base64.DEFAULT));
        } catch (Exception e) {
            KTLog.d("RSA", "", e);
            return false;
        }
    }
}
