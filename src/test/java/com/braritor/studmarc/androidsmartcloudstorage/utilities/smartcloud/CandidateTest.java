/*
 * Checks Candidate's figures with NOW fixed at day 1000, so no clock is read. gain() changes one
 * input at a time against a 10 MiB file used every 10 days and last used 10 days ago.
 */
package com.braritor.studmarc.androidsmartcloudstorage.utilities.smartcloud;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The figures by which the space alert picks what to free.
 */
public class CandidateTest {
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final long NOW = 1000 * DAY;
    private static final long MIB = 1024 * 1024;

    private static int gain(long size, long period, long lastAccess, int denied) {
        return new Candidate("/file", size, period, lastAccess, 1, denied, 0).recalculateGain(NOW);
    }

    @Test
    public void largeRarelyUsedFilesLastUsedLongAgoGainMostAndDenialsLessen() {
        int base = gain(10 * MIB, 10 * DAY, NOW - 10 * DAY, 0);
        assertTrue(gain(20 * MIB, 10 * DAY, NOW - 10 * DAY, 0) > base);
        assertTrue(gain(10 * MIB, 10 * DAY, NOW - 30 * DAY, 0) > base);
        assertTrue(gain(10 * MIB, 30 * DAY, NOW - 10 * DAY, 0) > base);
        assertTrue(gain(10 * MIB, 10 * DAY, NOW - 10 * DAY, 2) < base);
        // A Long.MAX_VALUE size is capped at Integer.MAX_VALUE rather than wrapping.
        assertEquals(Integer.MAX_VALUE, gain(Long.MAX_VALUE, 10 * DAY, 0, 0));
    }

    @Test
    public void eachAccessCountsAndThePeriodIsTheMeanTimeBetweenAccesses() {
        Candidate neverOpened = new Candidate("/file", MIB, -1, NOW - 4 * DAY, 0, 0, 0);
        assertEquals(1, neverOpened.accessed(NOW));
        assertEquals(4 * DAY, neverOpened.recalculatePeriod(NOW));
        // The count goes from 2 to 3 and the period becomes the mean gap: (2 × 2 days + 5 days) /
        // 3 = 3 days. With no period yet (-1), the single 4-day gap is the period.
        Candidate openedTwice = new Candidate("/file", MIB, 2 * DAY, NOW - 5 * DAY, 2, 0, 0);
        assertEquals(3, openedTwice.accessed(NOW));
        assertEquals(3 * DAY, openedTwice.recalculatePeriod(NOW));
    }
}
