/*
 * Turns Base64 cipher text back into UTF-8 text with AES in CBC mode. The UTF-8 bytes of the key
 * text are used directly as the AES key, and the decoded iv starts the chaining.
 */
package com.chartboost.heliumsdk.utils;

import android.util.Base64;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the partner map of the config answer (AES/CBC/PKCS5Padding).
 */
public class CryptoUtils {

    /**
     * @param key       the AES key as UTF-8 text
     * @param encrypted the Base64 cipher text
     * @param iv        the Base64 initialization vector
     * @return the plain text
     */
    @NonNull
    public static String decrypt(@NonNull String key, @NonNull String encrypted, @NonNull String iv)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key text must encode to 16, 24 or 32 bytes and the decoded iv to 16 bytes, or init
        // throws a GeneralSecurityException.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(Base64.decode(iv, Base64.DEFAULT)));
        // A wrong key or damaged text usually fails the padding check here. Malformed Base64
        // instead makes Base64.decode throw IllegalArgumentException, which is not a
        // GeneralSecurityException.
        return new String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }
}
