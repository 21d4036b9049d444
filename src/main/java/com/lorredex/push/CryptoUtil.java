/*
 * Encrypts and decrypts single preference strings with AES-GCM under a key derived on each call.
 * encrypt puts a fresh random IV before the ciphertext and Base64-encodes both; decrypt splits
 * them again at IV_LENGTH.
 */
package com.lorredex.push;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts preference values with AES-GCM. The key is derived from the app's package name and
 * the device's ANDROID_ID, so values only decrypt on the install that wrote them.
 * Stored form: Base64(iv | ciphertext). Null in, null out; a value that fails to decrypt gives null.
 */
public class CryptoUtil {
    /**
     * decrypt reads exactly this many leading bytes as the IV, so changing it breaks every stored
     * value.
     */
    private static final int IV_LENGTH = 12;

    public static String encrypt(String text, Context context) {
        if (text == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new random IV per call, so encrypting the same text twice gives different stored
            // strings.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(context), new GCMParameterSpec(128, iv));
            byte[] enc = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Output is the IV, then the ciphertext with its 16-byte tag: a 5-byte UTF-8 text
            // gives 12 + 5 + 16 = 33 bytes, which is 44 Base64 characters.
            byte[] out = new byte[iv.length + enc.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(enc, 0, out, iv.length, enc.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            // Unlike decrypt, a failure here is thrown rather than turned into null.
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    public static String decrypt(String text, Context context) {
        if (text == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(context), new GCMParameterSpec(128, in, 0, IV_LENGTH));
            // Decrypts everything after the IV; a wrong key or a changed byte fails the tag check,
            // and the catch below returns null.
            byte[] dec = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(dec, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w(PushLogger.TAG, "A stored value could not be decrypted");
            return null;
        }
    }

    private static SecretKeySpec key(Context context) throws Exception {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = app.getPackageName() + ":" + androidId;
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        // Only the first 16 of the 32 digest bytes are used, giving an AES-128 key.
        return new SecretKeySpec(hash, 0, 16, "AES");
    }
}
