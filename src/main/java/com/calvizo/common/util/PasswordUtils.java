package com.calvizo.common.util;

import java.security.SecureRandom;

/**
 * Random passwords.
 */
public class PasswordUtils {

    /**
     * The alphabets leave out l, o, I, O, 0 and 1, which read alike.
     */
    private static final String LOWER = "abcdefghijkmnpqrstuvwxyz";
    private static final String UPPER = "ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final String DIGITS = "23456789";
    private static final String SPECIAL = "!@#$%&*";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A password of the length (at least 4) with lower and upper case letters, digits and a special character. */
    public static String generatePassword(int length) {
        String[] kinds = {LOWER, UPPER, DIGITS, SPECIAL};
        String all = LOWER + UPPER + DIGITS + SPECIAL;
        // Lengths below 4 are raised to 4 so every kind fits.
        char[] chars = new char[Math.max(length, kinds.length)];
        for (int i = 0; i < chars.length; i++) {
            // Positions 0-3 take one character of each kind, so every kind is always present.
            String from = i < kinds.length ? kinds[i] : all;
            chars[i] = from.charAt(RANDOM.nextInt(from.length()));
        }
        // Fisher-Yates shuffle, so the guaranteed characters do not always sit at the front.
        for (int i = chars.length - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            char c = chars[i];
            chars[i] = chars[j];
            chars[j] = c;
        }
        return new String(chars);
    }

    /** A random share code of 4 letters and digits (the form a typed share password must have). */
    public static String passwdRandom() {
        // 56 letters and digits and no special characters, so 56^4 codes are possible.
        String all = LOWER + UPPER + DIGITS;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            sb.append(all.charAt(RANDOM.nextInt(all.length())));
        }
        return sb.toString();
    }
}
