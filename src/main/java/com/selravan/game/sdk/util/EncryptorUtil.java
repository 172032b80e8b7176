/*
 * Encrypts and decrypts strings for local storage with an AES key derived from a random identifier
 * kept in the "SaveLoginInfo" preferences, and separately decrypts CBC text under a
 * caller-supplied key. getEncryptString and getDecryptedString each rebuild the key through
 * generateKey, run the byte-level cipher helper and convert through unpadded Base64, so one's
 * output decrypts with the other only while the stored identifier is unchanged.
 */
package com.selravan.game.sdk.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptorUtil {

    private static final String PREF_NAME = "SaveLoginInfo";
    private static final String PREF_KEY_SAVED_ID = "saveId";
    private static final String KEY_ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/CBC/PKCS7Padding";

    /**
     * Creates and saves a random UUID on first use, and any stored value that isEmpty rejects
     * (such as "null") is replaced the same way. Later calls read that value back, so the key
     * stays stable until the preferences are cleared, after which earlier ciphertext no longer
     * decrypts. Any failure is rethrown unchecked.
     */
    private static Key generateKey(Context context) {
        try {
            SharedPreferences selravanPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String id = selravanPref.getString(PREF_KEY_SAVED_ID, "");
            if (SelravanUtil.isEmpty(id)) {
                id = UUID.randomUUID().toString();
                selravanPref.edit().putString(PREF_KEY_SAVED_ID, id).apply();
            }
            byte[] idBytes = id.getBytes("UTF-8");
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] digestBytes = digest.digest(idBytes);
            // SHA-1 yields 20 bytes and only the first 16 are kept, giving a 128-bit AES key.
            return new SecretKeySpec(digestBytes, 0, 16, KEY_ALGORITHM);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressLint("GetInstance")
    private static byte[] encrypt(byte[] bytesToEncrypt, Key key) throws GeneralSecurityException {
        // Plain "AES" leaves mode and padding to the provider's default and passes no IV, so
        // decrypt must use the same transformation for bytes to round-trip.
        Cipher cipher = Cipher.getInstance(KEY_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(bytesToEncrypt);
    }

    @SuppressLint("GetInstance")
    private static byte[] decrypt(byte[] bytesToDecrypt, Key key) {
        try {
            Cipher cipher = Cipher.getInstance(KEY_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(bytesToDecrypt);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getEncryptString(Context context, String preStr) {
        if (!SelravanUtil.isEmpty(preStr)) {
            Key key = generateKey(context);
            try {
                byte[] encryptedBytes = encrypt(preStr.getBytes(), key);
                // NO_PADDING drops trailing '=' characters; for example, 16 cipher bytes give 22
                // characters instead of 24.
                return Base64.encodeToString(encryptedBytes, Base64.NO_PADDING);
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static String getDecryptedString(Context context, String preStr) {
        if (!SelravanUtil.isEmpty(preStr)) {
            Key key = generateKey(context);
            try {
                // Decoding must use the same flag as encoding, and malformed Base64 is caught
                // below, so the result is null.
                byte[] bytes = Base64.decode(preStr, Base64.NO_PADDING);
                bytes = decrypt(bytes, key);
                if (bytes != null) {
                    return new String(bytes);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The key string's bytes serve as both the AES key and the CBC IV, so the key must encode to
     * exactly 16 bytes; a 24- or 32-byte key fails IV validation and returns null. Malformed
     * Base64 input is not caught here.
     */
    public static String decrypt(String encryptStr, String key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            SecretKeySpec decryptKey = new SecretKeySpec(key.getBytes(), KEY_ALGORITHM);
            IvParameterSpec iv = new IvParameterSpec(key.getBytes());
            cipher.init(Cipher.DECRYPT_MODE, decryptKey, iv);

            byte[] en = Base64.decode(encryptStr, Base64.NO_PADDING);
            return new String(cipher.doFinal(en));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return null;
        }
    }
}
