/*
 * A log4j appender that formats each event with its layout, adds the stack trace of any attached
 * throwable, and writes the text to logcat with the logger name as tag and a priority mapped from
 * the event's level.
 */
package com.dalvatra.lib.log.appenders;

import android.util.Log;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Writes each event to logcat under the logger's name, at the matching priority.
 */
public class LogCatAppender extends AppenderSkeleton {

    public LogCatAppender(Layout layout) {
        setLayout(layout);
    }

    @Override
    protected void append(LoggingEvent event) {
        String message = layout.format(event);
        // An event with no throwable information is logged as the formatted message alone.
        Throwable throwable = event.getThrowableInformation() == null
                ? null : event.getThrowableInformation().getThrowable();
        if (throwable != null) {
            message += '\n' + Log.getStackTraceString(throwable);
        }
        Log.println(priority(event.getLevel()), event.getLoggerName(), message);
    }

    /**
     * Thresholds are tested from the highest down, so each level maps to the first one it reaches;
     * e.g. WARN gives Log.WARN, FATAL gives Log.ASSERT, and anything below DEBUG falls through to
     * VERBOSE.
     */
    private static int priority(Level level) {
        if (level.isGreaterOrEqual(Level.FATAL)) {
            return Log.ASSERT;
        } else if (level.isGreaterOrEqual(Level.ERROR)) {
            return Log.ERROR;
        } else if (level.isGreaterOrEqual(Level.WARN)) {
            return Log.WARN;
        } else if (level.isGreaterOrEqual(Level.INFO)) {
            return Log.INFO;
        } else if (level.isGreaterOrEqual(Level.DEBUG)) {
            return Log.DEBUG;
        }
        return Log.VERBOSE;
    }

    /**
     * Nothing to release, since writing to logcat holds no open resource.
     */
    @Override
    public void close() {
    }

    @Override
    public boolean requiresLayout() {
        return true;
    }
}
