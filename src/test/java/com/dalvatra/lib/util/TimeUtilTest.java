package com.dalvatra.lib.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeUtilTest {

    @Test
    public void friendlyWaitTimeReadsTheStrings() {
        assertEquals("Please wait 2 minutes 5 seconds", TimeUtil.getFriendlyWaitTime(125_000));
    }
}
