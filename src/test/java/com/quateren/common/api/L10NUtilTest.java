/*
 * Checks L10NUtil number and currency formatting and parsing for several locales. Parsing stops at
 * the first bad character but fails when no number or the expected currency symbol is found. The
 * last test covers how locale strings with underscores, hyphens, blanks or too many parts become
 * Locale objects.
 */
package com.quateren.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.text.ParseException;
import java.util.Locale;

import org.junit.Test;

public class L10NUtilTest {

    @Test
    public void formatsAndParsesNumbersPerLocale() throws ParseException {
        assertEquals("1,234,567.891", L10NUtil.getFormattedNumber("en_US", 1234567.891));
        assertEquals("1.234.567,891", L10NUtil.getFormattedNumber("de_DE", 1234567.891));
        // A hyphenated tag is accepted as well. French groups digits with a narrow no-break space
        // (U+202F) and uses a decimal comma.
        assertEquals("1\u202f234\u202f567,891", L10NUtil.getFormattedNumber("fr-FR", 1234567.891));
        assertEquals(1234.5, L10NUtil.getNumberValue("en_US", "1,234.5").doubleValue(), 0);
        assertEquals(1234.5, L10NUtil.getNumberValue("de_DE", "1.234,5").doubleValue(), 0);
    }

    @Test
    public void formatsAndParsesCurrencyPerLocale() throws ParseException {
        assertEquals("$1,234.50", L10NUtil.getFormattedCurrency("en_US", 1234.5));
        // In German the euro sign follows the amount after a no-break space (U+00A0), with two
        // decimals.
        assertEquals("1.234,50\u00a0\u20ac", L10NUtil.getFormattedCurrency("de_DE", 1234.5));
        // yen has no minor unit: rounded half-even
        assertEquals("\uffe51,234", L10NUtil.getFormattedCurrency("ja_JP", 1234.5));
        // The parsed Number is compared as a double with zero tolerance, so 1234.50 must come back
        // as exactly 1234.5.
        assertEquals(1234.5, L10NUtil.getCurrencyValue("en_US", "$1,234.50").doubleValue(), 0);
        assertEquals(1234.5, L10NUtil.getCurrencyValue("de_DE", "1.234,50\u00a0\u20ac").doubleValue(), 0);
    }

    @Test
    public void parsingStopsAtFirstBadCharacterAndRejectsBadInput() throws ParseException {
        // Parsing stops at "a", and a whole-number result comes back as a Long, 12L.
        assertEquals(12L, L10NUtil.getNumberValue("en_US", "12abc"));
        assertThrows(ParseException.class, () -> L10NUtil.getNumberValue("en_US", "abc"));
        // Without the "$" that en_US currency text carries, parsing fails.
        assertThrows(ParseException.class, () -> L10NUtil.getCurrencyValue("en_US", "1,234.50"));
        // A String passed where a number is expected is rejected with IllegalArgumentException
        // rather than formatted.
        assertThrows(IllegalArgumentException.class, () -> L10NUtil.getFormattedCurrency("en_US", "12"));
    }

    @Test
    public void buildsLocaleFromEachStringForm() {
        // Surrounding spaces are trimmed, and a single part is taken as the language alone.
        assertEquals(new Locale("en"), L10NUtil.buildLocaleFromString(" en "));
        assertEquals(Locale.US, L10NUtil.buildLocaleFromString("en_US"));
        // A hyphen works as the delimiter just like an underscore.
        assertEquals(Locale.US, L10NUtil.buildLocaleFromString("en-US"));
        // Three parts give language, country and variant.
        assertEquals(new Locale("ja", "JP", "JP"), L10NUtil.buildLocaleFromString("ja_JP_JP"));
        // An empty string gives the JVM's default locale.
        assertEquals(Locale.getDefault(), L10NUtil.buildLocaleFromString(""));
        // both delimiters, or more than three parts: the whole string is the language
        assertEquals(new Locale("en-US_x"), L10NUtil.buildLocaleFromString("en-US_x"));
        assertEquals(new Locale("a_b_c_d"), L10NUtil.buildLocaleFromString("a_b_c_d"));
    }
}
