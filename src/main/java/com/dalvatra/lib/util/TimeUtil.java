/*
 * Formats millisecond durations as text. getFriendlyWaitTime picks a localized string resource for
 * the largest fitting unit. millsToDuration builds a colon-separated clock string whose fields are
 * chosen by a bit mask of the constants below.
 */
package com.dalvatra.lib.util;

import android.content.Context;

import com.blankj.utilcode.util.Utils;

import java.util.Locale;

public final class TimeUtil {

    /**
     * These are bit flags that combine with |. For example, HOURS | MINUTES | SECONDS is 14.
     */
    public static final int HOURS = 8;
    public static final int MINUTES = 4;
    public static final int SECONDS = 2;
    public static final int MILLS = 1;

    /**
     * A negative time gives the plain wait string. Below one minute, seconds are truncated, so 999
     * ms shows 0 seconds. Each resource must hold placeholders matching the arguments passed to
     * String.format.
     */
    public static String getFriendlyWaitTime(long waitTime) {
        String wait;
        Context context = Utils.getApp();
        if (waitTime < 0) {
            wait = context.getString(R.string.wait);
        } else {
            if (waitTime < 60 * 1000) {
                wait = String.format(Locale.getDefault(), context.getString(R.string.wait_for_seconds),
                        waitTime / 1000);
            } else {
                if (waitTime < 60 * 60 * 1000) {
                    // Whole minutes, with the leftover seconds truncated. For example, 90,500 ms
                    // gives 1 minute and 30 seconds.
                    int minutes = (int) (waitTime / (60 * 1000));
                    int second = (int) (waitTime % (60 * 1000) / 1000);
                    if (second == 0) {
                        wait = String.format(Locale.getDefault(), context.getString(R.string.wait_for_minutes),
                                minutes);
                    } else {
                        wait = String.format(Locale.getDefault(), context.getString(R.string.wait_for_minutes_seconds),
                                minutes, second);
                    }
                } else {
                    // Below one day, hours and leftover minutes are shown, so 3,600,000 ms gives
                    // the hours-only string with 1. The day length, 86,400,000, still fits in an
                    // int.
                    if (waitTime < 24 * 60 * 60 * 1000) {
                        int hour = (int) (waitTime / (60 * 60 * 1000));
                        int minute = (int) (waitTime % (60 * 60 * 1000) / (60 * 1000));
                        if (minute == 0) {
                            wait = String.format(Locale.getDefault(), context.getString(R.string.wait_for_hours),
                                    hour);
                        } else {
                            wait = String.format(Locale.getDefault(), context.getString(R.string.wait_for_hours_minutes),
                                    hour, minute);
                        }
                    } else {
                        // Days are truncated, so 1.5 days shows 1.
                        wait = String.format(Locale.getDefault(), context.getString(R.string.wait_for_days),
                                waitTime / (24 * 60 * 60 * 1000));
                    }
                }
            }
        }
        return wait;
    }

    /**
     * Each selected field subtracts its share from duration, so lower fields only see the
     * remainder. The highest selected field is not capped. For example, 3,723,000 ms with MINUTES
     * | SECONDS gives "62:03", while adding HOURS gives "01:02:03".
     */
    public static String millsToDuration(long duration, int mask) {
        StringBuilder builder = new StringBuilder();
        boolean append = false;
        if ((mask & HOURS) == HOURS) {
            int hours = (int) (duration / (60 * 60 * 1000));
            append = true;
            builder.append(String.format(Locale.getDefault(), "%02d", hours));
            duration -= hours * 60 * 60 * 1000L;
        }
        if ((mask & MINUTES) == MINUTES) {
            // The append flag puts a colon only between fields, never before the first one.
            if (append) {
                builder.append(":");
            }
            append = true;
            int minutes = (int) (duration / (60 * 1000));
            builder.append(String.format(Locale.getDefault(), "%02d", minutes));
            duration -= minutes * 60 * 1000L;
        }
        if ((mask & SECONDS) == SECONDS) {
            if (append) {
                builder.append(":");
            }
            append = true;
            int seconds = (int) (duration / 1000);
            builder.append(String.format(Locale.getDefault(), "%02d", seconds));
            duration -= seconds * 1000L;
        }
        if ((mask & MILLS) == MILLS) {
            if (append) {
                builder.append(":");
            }
            int mills = (int) duration;
            // Milliseconds are padded to three digits. With all four flags (15), 3,723,045 ms
            // gives "01:02:03:045".
            builder.append(String.format(Locale.getDefault(), "%03d", mills));
        }
        return builder.toString();
    }

}
