/*
 * Calls HistoryCatalogClient's static checks for history cursors, strict UTC times and sortable
 * time keys. Each check gets one accepted value and a list of refused ones.
 */
package com.drabedex.viewer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The checks HistoryAccountPager runs on each history page before it merges the page. */
public final class HistoryCatalogClientRulesTest {
    /**
     * 64 lowercase hex characters, the listing hash that follows the hc_ prefix in a cursor.
     */
    private static final String LISTING = "0123456789abcdef".repeat(4);

    @Test
    public void aCursorIsTheListingHashThenTheEpisodeItContinuesAfter() {
        // cursorEpisode returns whatever follows the 64-character hash, here ep_07-B, which shows
        // underscore and hyphen are allowed in the episode id.
        String cursor = "hc_" + LISTING + "ep_07-B";
        assertTrue(HistoryCatalogClient.validCursor(cursor));
        assertEquals("ep_07-B", HistoryCatalogClient.cursorEpisode(cursor));
        // The refused cursors are, in order: null, empty, no episode, the wrong prefix, an
        // uppercase hash, a dot in the episode, and a 49-character episode.
        for (String wrong : new String[] {null, "", "hc_" + LISTING, "hx_" + LISTING + "ep1",
            "hc_" + LISTING.toUpperCase() + "ep1", "hc_" + LISTING + "ep.1",
            "hc_" + LISTING + "e".repeat(49)}) {
            assertFalse(wrong, HistoryCatalogClient.validCursor(wrong));
        }
    }

    @Test
    public void aHistoryTimeIsAStrictUtcTime() {
        // Nine fraction digits are accepted but ten, or a dot with no digits, are refused. The
        // trailing Z must be uppercase.
        assertTrue(HistoryCatalogClient.validUTCTime("2024-02-29T23:59:59.123456789Z"));
        for (String wrong : new String[] {null, "2023-02-29T00:00:00Z", "2024-13-01T00:00:00Z",
            "2024-01-01T24:00:00Z", "2024-01-01T00:60:00Z", "2024-01-01T00:00:00+00:00",
            "2024-01-01T00:00:00z", "2024-01-01T00:00:00.1234567890Z", "2024-01-01T00:00:00.Z"}) {
            assertFalse(wrong, HistoryCatalogClient.validUTCTime(wrong));
        }
    }

    @Test
    public void timeKeysSortLikeTheTimesTheyName() {
        // 05 sorts before 05.5, and 05.5 after 05.123, so keys compare by time rather than by raw
        // text. Trailing zeros, as in .500000000, give the same key as .5.
        String whole = HistoryCatalogClient.timeKey("2024-05-01T10:00:05Z");
        String half = HistoryCatalogClient.timeKey("2024-05-01T10:00:05.5Z");
        assertTrue(whole.compareTo(half) < 0);
        assertTrue(half.compareTo(HistoryCatalogClient.timeKey("2024-05-01T10:00:05.123Z")) > 0);
        assertTrue(half.compareTo(HistoryCatalogClient.timeKey("2024-05-01T10:00:06Z")) < 0);
        assertEquals(half, HistoryCatalogClient.timeKey("2024-05-01T10:00:05.500000000Z"));
    }
}
