/*
 * Builds a three-level cause chain whose innermost message holds the locked-PIN error, and checks
 * that containsMessage finds it there but finds no incorrect-PIN text anywhere.
 */
package com.welriria.pkcs11;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SmartCardUtilTest {

    @Test
    void containsMessageLooksThroughTheCauses() {
        Throwable failure = new RuntimeException("load failed", new IOException("token", new Exception("CKR_PIN_LOCKED")));
        assertTrue(SmartCardUtil.containsMessage(failure, CKRValue.CKR_PIN_LOCKED.getValue()));
        assertFalse(SmartCardUtil.containsMessage(failure, CKRValue.CKR_PIN_INCORRECT.getValue()));
    }
}
