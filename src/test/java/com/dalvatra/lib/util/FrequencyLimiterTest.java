/*
 * Checks FrequencyLimiter, got by name, against a single strategy of count, period and punish
 * time. acquire records an attempt and returns the wait left in milliseconds, or 0 when the
 * attempt is allowed; tryAcquire only reports that wait and records nothing.
 */
package com.dalvatra.lib.util;

import static org.junit.Assert.assertEquals;

import com.dalvatra.lib.util.callbacks.LimiterStrategy;
import com.dalvatra.lib.util.limiter.FrequencyLimiter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrequencyLimiterTest {

    /**
     * Builds a strategy from plain values, so each test states its limit inline.
     */
    private static LimiterStrategy strategy(String key, int count, long period, long punish) {
        return new LimiterStrategy() {
            public int count() { return count; }
            public long period() { return period; }
            public long punishTime() { return punish; }
            public String getStrategyKey() { return key; }
        };
    }

    @Test
    public void freezesAfterTooManyAttemptsInThePeriod() {
        FrequencyLimiter limiter = FrequencyLimiter.getInstance("send-code");
        limiter.setStrategies(strategy("3 in a minute", 3, 60_000, 30_000));

        assertEquals(0, limiter.tryAcquire());
        assertEquals(0, limiter.acquire());
        assertEquals(0, limiter.acquire());
        // Two acquires pass, and the third, reaching the count of 3, returns the full punish time
        // of 30,000.
        assertEquals(30_000, limiter.acquire());
        // A later check reports what is left of the freeze, at most 30,000 and a little less as
        // time passes.
        long remain = limiter.tryAcquire();
        assertEquals(true, remain > 29_000 && remain <= 30_000);
    }

    @Test
    public void tryAcquireCountsNoAttempt() {
        FrequencyLimiter limiter = FrequencyLimiter.getInstance("login");
        limiter.setStrategies(strategy("2 in a minute", 2, 60_000, 10_000));
        // Five tryAcquire calls leave the attempt count at zero, so the first acquire still passes
        // and the second, reaching the count of 2, freezes for 10,000.
        for (int i = 0; i < 5; i++) {
            assertEquals(0, limiter.tryAcquire());
        }
        assertEquals(0, limiter.acquire());
        assertEquals(10_000, limiter.acquire());
    }
}
