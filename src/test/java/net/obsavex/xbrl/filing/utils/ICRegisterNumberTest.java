/*
 * Checks ICRegisterNumber.isValid. A 15-digit number passes with a correct check digit, and a
 * 16-character form passes with a trailing N. A wrong check digit, a trailing X, 14 digits, or a
 * letter in the digit positions fails.
 */
package net.obsavex.xbrl.filing.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ICRegisterNumberTest {

    @Test
    void checksTheIso7064Mod11_10Digit() {
        assertTrue(ICRegisterNumber.isValid("440101000009080"));
        assertTrue(ICRegisterNumber.isValid("110108000000016N"));
        assertFalse(ICRegisterNumber.isValid("440101000009081"));
        assertFalse(ICRegisterNumber.isValid("110108000000016X"));
        assertFalse(ICRegisterNumber.isValid("44010100000908"));
        assertFalse(ICRegisterNumber.isValid("44010100000908A"));
    }
}
