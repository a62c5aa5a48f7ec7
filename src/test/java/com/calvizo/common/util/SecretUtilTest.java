/*
 * Checks that DES text round-trips, spaces and Chinese characters included. md5Encode and
 * baseEncrypt must give fixed expected outputs, and desDecrypt returns text that is not a cipher
 * unchanged.
 */
package com.calvizo.common.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class SecretUtilTest {

    @Test
    void desRoundTripAndMd5() {
        String cipher = SecretUtil.desEncrypt("p@ss 密码");
        assertNotEquals("p@ss 密码", cipher);
        assertEquals("p@ss 密码", SecretUtil.desDecrypt(cipher));
        assertEquals("21116c86a1014b6bfdd29734201ca434", SecretUtil.md5Encode("admin"));
        assertEquals("YWRtaW4=", SecretUtil.baseEncrypt("admin"));
    }

    @Test
    void desDecryptKeepsTextThatIsNoCipher() {
        assertEquals("plain", SecretUtil.desDecrypt("plain"));
    }
}
