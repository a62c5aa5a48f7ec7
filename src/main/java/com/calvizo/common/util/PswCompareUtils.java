package com.calvizo.common.util;

import com.calvizo.common.ResultStatus;
import com.calvizo.common.exception.ISearchException;
import org.apache.commons.lang3.StringUtils;

import javax.crypto.Cipher;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * Password rules. The console sends passwords RSA-encrypted (RSA/ECB/PKCS1Padding, Base64) with PUBLIC_KEY.
 */
public class PswCompareUtils {

    /** X.509 public key (Base64) that clients encrypt passwords with. */
    public static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCxqdf75fihB4JWOda2aHciLBP7QzpgAqKZ5LKqt5cly+hFpGxsf47drxfFjJbSrHKYXCD27QOO+xDvTTc3m9ZlSYUzkc8eCzjoTMVTh0OxNJsF6zqLW0qxX7rT6chlAIRcywY7TUHG+VpUDbuSOT10ktzZScTcdEZ9UxsQJBvb4wIDAQAB";

    private static final String PRIVATE_KEY = "MIICdwIBADANBgkqhkiG9w0BAQEFAASCAmEwggJdAgGIZpTHGJXc0/ow+TWEciU62rJlqgQlF/dHUiSMzoqkeyl3smRD1UBtuPh/ki7mK9AYrbGxfymjHPjaM073HQ7KTpsz7hVIeWENwa1ZCVfJoBTJE5T7zrMlDpliSuOgmyOdjGUNqKjXLehJFpn0JeIWv4O8RWZF4BhJlVq5Um1LSjPlE0gjKyBCCPGXgKUol73hK/6hizmFC0t/rEY1nODatVrvMJEtTtExOFKuadVl+9AXFEIjyJvttnvlgsrq/7tkP9n2vUvskEdtLsbHziG1D4lM9SPcWFKyMJId94hhSDabLt5gyL8LxRNp9Kl44rngjSgX9v+69LDqh7y1horNyuMf77BhoYczZ7+PlLIQAX6OCQRtMhXN49Kv/6Rzyh3GihZ7NhkHxLBapzb3Vsib1v+gj+d/kAuGdZh7IZQXAFXmNkWFCUBlySYk6Dx75bzYBBBattFeEGvGmF4DLarhPSvQceHepusgg+tB2xyJbwzxickCcIxCzpGIAfoLba+jVshPI2fqfDvODHkvJv1obFdfCjL+lcF8vzvGlM1dp2jOTAzin4H4GcobULS0SaMh/PPf5FQJdk8ZyHITYJTC38iYNYstOtHH/IJ+uX7My3LG+g/7LcBQb2VE0xFthDPRwChHaS0yCWtIZ6cB03nw7UAJ0b8IitxFPGNIJNc3bBXDjIbjCow4Mv0vVAU+USHt/pJc3+p11ACIVYgXeSMy3surcaVcExl4H+1r22MryDZJLgXTeqtAEu3ssFkwoVQ/M2t538/CFcaGSTG75BJDa3DD3Fzdp1+aawc=";

    /**
     * The plain password of an RSA-encrypted one. A value that is not a cipher of PUBLIC_KEY
     * (a client that sends the plain password) is returned as it is.
     */
    public static String getRSADecPsw(String psw) {
        // Null and blank values are returned unchanged, without trying to decrypt.
        if (StringUtils.isBlank(psw)) {
            return psw;
        }
        try {
            // The key and cipher are built on each call, since Cipher instances keep state and are
            // not thread-safe.
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            // Trimmed because the basic Base64 decoder throws on a stray space or line end.
            return new String(cipher.doFinal(Base64.getDecoder().decode(psw.trim())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return psw;
        }
    }

    /** Refuses (PASSWORD_NO_MATCHING) a blank password, or one equal to the user name or to it reversed. */
    public static void userNameFlashbackToPsw(String userName, String psw) {
        // The comparison runs on the decrypted text, so it works whether the client sent a cipher
        // or the plain password.
        String plain = getRSADecPsw(psw);
        if (StringUtils.isBlank(userName) || StringUtils.isBlank(plain)
                || userName.equals(plain) || new StringBuilder(userName).reverse().toString().equals(plain)) {
            throw new ISearchException(ResultStatus.PASSWORD_NO_MATCHING);
        }
    }

    /** How many kinds of characters (digits, lower case, upper case, others) the password has: 0 to 4. */
    public static int judgePswComplex(String psw) {
        // Null counts as having no kinds.
        if (psw == null) {
            return 0;
        }
        // Each flag is 0 or 1, so repeated characters of one kind count once: "aA1!" gives 4 and
        // "aaaa" gives 1.
        int digit = 0, lower = 0, upper = 0, other = 0;
        for (char c : psw.toCharArray()) {
            if (Character.isDigit(c)) {
                digit = 1;
            } else if (Character.isLowerCase(c)) {
                lower = 1;
            } else if (Character.isUpperCase(c)) {
                upper = 1;
            } else {
                other = 1;
            }
        }
        return digit + lower + upper + other;
    }
}
