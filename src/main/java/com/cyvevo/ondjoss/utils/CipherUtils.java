package com.cyvevo.ondjoss.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's own symmetric cipher: AES-128 in CBC mode with keys built into the app, so that what
 * one install or version writes every later one reads back. Each key slot has its own key and IV,
 * both taken from SHA-256 of the package name and the slot number.
 */
public final class CipherUtils {

    private CipherUtils() {
    }

    private static Cipher cipher(int mode, int keySlot) throws GeneralSecurityException {
        byte[] material = MessageDigest.getInstance("SHA-256")
                .digest(("com.cyvevo.ondjoss#" + keySlot).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(material, 0, 16, "AES"),
                new IvParameterSpec(Arrays.copyOfRange(material, 16, 32)));
        return cipher;
    }

    /**
     * Encrypts (encrypt = 1) or decrypts (encrypt = 0) the first length bytes of data in place
     * with the key of keySlot. length must be a multiple of 16: callers pad before encrypting and
     * remove the padding after decrypting.
     */
    public static void pre2(byte[] data, int length, int encrypt, int keySlot) {
        try {
            cipher(encrypt == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, keySlot)
                    .doFinal(data, 0, length, data, 0);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The stored form of a value: padded to whole blocks (each pad byte holds the pad length, as
     * Utils.removePadding expects), encrypted with key slot 0, then Base64 without line breaks.
     * SecurePreferences reads this form back.
     */
    public static String encode(byte[] value) {
        int pad = 16 - value.length % 16;
        byte[] data = Arrays.copyOf(value, value.length + pad);
        Arrays.fill(data, value.length, data.length, (byte) pad);
        pre2(data, data.length, 1, 0);
        return Base64.getEncoder().encodeToString(data);
    }
}
