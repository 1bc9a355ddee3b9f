/*
 * Checks OwnerProfileClient.utc with accepted leap-day times and a list of refused dates and
 * formats.
 */
package com.drabedex.viewer.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The UTC check the profile, notification and content report clients run on server times. */
public final class OwnerProfileClientRulesTest {
    @Test
    public void utcTakesOnlyRealDatesOfTheProlepticGregorianCalendar() {
        assertTrue(OwnerProfileClient.utc("2000-02-29T23:59:59.123456789Z"));
        // 1600 is divisible by 400 and so is a leap year, while 1900 and 1500 below are not.
        // Gregorian rules thus apply even before the calendar's historical adoption.
        assertTrue(OwnerProfileClient.utc("1600-02-29T00:00:00Z"));
        for (String wrong : new String[] {null, "1900-02-29T00:00:00Z", "1500-02-29T00:00:00Z",
            "2024-02-30T00:00:00Z", "2024-13-01T00:00:00Z", "2024-01-01T24:00:00Z",
            "2024-01-01T00:00:00+00:00", "2024-01-01T00:00:00.1234567890Z", "2024-01-01 00:00:00Z"}) {
            assertFalse(wrong, OwnerProfileClient.utc(wrong));
        }
    }
}
