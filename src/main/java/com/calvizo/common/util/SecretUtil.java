package com.calvizo.common.util;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Hashes and reversible encryption of stored secrets: MD5 (hex) for user passwords,
 * DES (ECB, PKCS5, Base64) for password assets, Base64 for robot login passwords.
 */
public class SecretUtil {

    /**
     * DESKeySpec uses the first 8 bytes of this key. Changing it makes desDecrypt return earlier
     * stored values as their cipher text.
     */
    private static final byte[] DES_KEY = "cZ7rPa9K".getBytes(StandardCharsets.US_ASCII);

    public static String md5Encode(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Gives two lower-case hex digits per byte, negative bytes included, so the result
                // is always 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required algorithm on every Java platform, so this is not expected to
            // happen.
            throw new IllegalStateException(e);
        }
    }

    public static String desEncrypt(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Base64.getEncoder().encodeToString(des(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plain text of desEncrypt's output; a value that is not such a cipher is returned as it is. */
    public static String desDecrypt(String cipherText) {
        if (cipherText == null) {
            return null;
        }
        try {
            // Returns the input unchanged when it is not Base64 or not a DES cipher made with
            // DES_KEY.
            return new String(des(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return cipherText;
        }
    }

    public static String baseEncrypt(String text) {
        return text == null ? null : Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A new Cipher is made per call, since a Cipher keeps state between init and doFinal.
     */
    private static Cipher des(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(DES_KEY)));
        return cipher;
    }
}
