/*
 * Runs LanguageUtil.hasSpecialChars over two fixed lists, one expected to pass and one to fail,
 * and uses each string as the assertion message. Empty text and a lone dot pass; a sign, comma,
 * space, exponent or letter is flagged.
 */
package com.cyvatra.linkdr.linkdr20.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The input check: digits and '.' pass, anything else fails.
 */
public class LanguageUtilTest {
    @Test
    public void hasSpecialCharsPassesOnlyDigitsAndDots() {
        for (String text : new String[]{"", "120", "5.5", ".", "0.25"})
            assertFalse(text, LanguageUtil.hasSpecialChars(text));
        for (String text : new String[]{"12a", "5,5", "-3", " 7", "1e3", "#"})
            assertTrue(text, LanguageUtil.hasSpecialChars(text));
    }
}
