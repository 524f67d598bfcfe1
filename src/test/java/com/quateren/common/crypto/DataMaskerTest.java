/*
 * Checks DataMasker's two modes: by default the characters between a leading and a trailing count
 * are replaced by the mask character, and with the extra true flag the two ends are masked
 * instead.
 */
package com.quateren.common.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DataMaskerTest {

    @Test
    public void masksMiddleOrEnds() {
        assertEquals("4111********1111", new DataMasker("4111111111111111", 4, 4, '*').getTransformedData());
        assertEquals("####11111111####", new DataMasker("4111111111111111", 4, 4, '#', true).getTransformedData());
    }

    @Test
    public void overlappingEndsAndBlankData() {
        // 4 + 4 covers all 6 characters: nothing is in the middle
        assertEquals("123456", new DataMasker("123456", 4, 4, '*').getTransformedData());
        assertEquals("******", new DataMasker("123456", 4, 4, '*', true).getTransformedData());
        // Whitespace-only data gives null rather than a masked string.
        assertNull(new DataMasker(" ", 1, 1, '*').getTransformedData());
    }
}
