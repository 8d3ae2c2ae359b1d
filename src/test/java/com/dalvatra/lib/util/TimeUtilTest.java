/*
 * Checks the text helpers for waits, durations, record times, relative times and numbers against
 * fixed inputs, showing how milliseconds are split into units and how values are rounded.
 */
package com.dalvatra.lib.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Date, wait-time and number text. */
@RunWith(RobolectricTestRunner.class)
public class TimeUtilTest {

    @Test
    public void waitTimeTextPicksTheLargestUnits() {
        // A negative wait gives the general text; 59,999 ms is cut down to 59 seconds, and units
        // that come out as zero are left out, so 120,000 gives only 2 minutes.
        assertEquals("Please wait a moment", TimeUtil.getFriendlyWaitTime(-1));
        assertEquals("Please wait 59 seconds", TimeUtil.getFriendlyWaitTime(59_999));
        assertEquals("Please wait 2 minutes", TimeUtil.getFriendlyWaitTime(120_000));
        assertEquals("Please wait 2 minutes 5 seconds", TimeUtil.getFriendlyWaitTime(125_000));
        // 5,400,000 ms is 1 hour 30 minutes; two days plus one hour reads only 2 days, so the hour
        // is dropped at that size.
        assertEquals("Please wait 1 hours 30 minutes", TimeUtil.getFriendlyWaitTime(5_400_000));
        assertEquals("Please wait 2 days", TimeUtil.getFriendlyWaitTime(2 * 86_400_000L + 3_600_000));
    }

    @Test
    public void durationsRollLeftOutUnitsIntoTheNext() {
        int all = TimeUtil.HOURS | TimeUtil.MINUTES | TimeUtil.SECONDS | TimeUtil.MILLS;
        // With all four units, 3,725,500 ms is 1 h, 2 min, 5 s and 500 ms; without HOURS the 60
        // minutes roll into the minutes, giving 62:05.
        assertEquals("01:02:05:500", TimeUtil.millsToDuration(3_725_500, all));
        assertEquals("62:05", TimeUtil.millsToDuration(3_725_000, TimeUtil.MINUTES | TimeUtil.SECONDS));
        assertEquals("02:05", DateUtil.getCallDurationShow(125_000));
        // The true flag gives the same hour, minute and second parts, each followed by a unit
        // character.
        assertEquals("01时02分05秒", DateUtil.getCallDurationShow(3_725_000, true));
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // The time zone is pinned while 3,725,000 ms is formatted as a clock time, so the result
        // does not depend on the machine's zone; finally restores the default for other tests.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            assertEquals("01:02:05", DateUtil.getFormatRecordTime(3_725_000));
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
        // A time five seconds in the future still reads as the just-now text.
        assertEquals("刚刚", DateUtil.friendlyTime(System.currentTimeMillis() + 5_000));
    }

    @Test
    public void numbersAreFormattedForDisplay() {
        DataFormatUtil format = DataFormatUtil.getInstance();
        // Cash keeps two decimals with grouping, percent keeps one decimal, so 12.46 becomes 12.5,
        // and NaN shows as 0.
        assertEquals("1,234,567.89", format.getFormatCash(1_234_567.891));
        assertEquals("12.5", format.getFormatPercent(12.46));
        assertEquals("0", format.getFormatPercent(Double.NaN));
        // div rounds to 2 places: 0.99 stays as it is and 0.995 rounds up to 1.0.
        assertEquals(0.99, BigDecimalUtil.div(990_000, 1_000_000, 2), 0);
        assertEquals(1.0, BigDecimalUtil.div(995_000, 1_000_000, 2), 0);
    }
}
