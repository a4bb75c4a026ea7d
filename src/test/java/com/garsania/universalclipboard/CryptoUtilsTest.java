package com.garsania.universalclipboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class CryptoUtilsTest {

    @Test
    void roundTripsAndRejectsAnotherTokensKey() throws Exception {
        SecretKeySpec key = CryptoUtils.deriveKey("token-1");
        String text = "Grüße, 世界 👋";
        String sealed = CryptoUtils.encrypt(text, key);
        assertEquals(text, CryptoUtils.decrypt(sealed, CryptoUtils.deriveKey("token-1")));
        assertNotEquals(sealed, CryptoUtils.encrypt(text, key), "a fresh IV for every message");
        assertThrows(Exception.class, () -> CryptoUtils.decrypt(sealed, CryptoUtils.deriveKey("token-2")));
    }
}
