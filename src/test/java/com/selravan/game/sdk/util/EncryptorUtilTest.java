/*
 * Checks, under Robolectric, the behavior expected of EncryptorUtil in three cases: a per-install
 * round trip whose key depends on the "saveId" preference, null results for empty input, and
 * decryption of text made with a key the caller supplies.
 */
package com.selravan.game.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class EncryptorUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void perInstallRoundTripUsesTheSavedId() {
        String cipherText = EncryptorUtil.getEncryptString(context, "secret");
        assertNotEquals("secret", cipherText);
        assertEquals("secret", EncryptorUtil.getDecryptedString(context, cipherText));

        // Overwriting saveId in the login preferences file should make the old cipher text decrypt
        // to something else, which shows the key is tied to that stored id.
        context.getSharedPreferences("SaveLoginInfo", Context.MODE_PRIVATE).edit().putString("saveId", "other").commit();
        assertNotEquals("secret", EncryptorUtil.getDecryptedString(context, cipherText));
    }

    @Test
    public void emptyTextGivesNull() {
        // Empty and null plain text both give null rather than an encrypted empty string.
        assertNull(EncryptorUtil.getEncryptString(context, ""));
        assertNull(EncryptorUtil.getEncryptString(context, null));
        assertNull(EncryptorUtil.getDecryptedString(context, ""));
    }

    @Test
    public void decryptWithSharedKey() throws Exception {
        String key = "0123456789abcdef";
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        // The input is built with the key bytes also used as the IV and encoded as Base64 without
        // padding, the format decrypt is expected to accept.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec(key.getBytes()));
        String encrypted = Base64.encodeToString(cipher.doFinal("hello game".getBytes()), Base64.NO_PADDING);

        assertEquals("hello game", EncryptorUtil.decrypt(encrypted, key));
        // The 10-byte "hello game" encrypts to 16 bytes, which is 22 Base64 characters; dropping
        // four leaves 18, about 13 bytes, which is not a whole AES block, so decrypt must return
        // null rather than throw.
        assertNull(EncryptorUtil.decrypt(encrypted.substring(4), key));
    }
}
