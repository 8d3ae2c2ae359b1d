/*
 * Adapts the log4j Logger API to Android logcat. Each level method maps to the Log call of
 * matching severity, with trace going to verbose and fatal to wtf. The overloads that take a
 * Throwable pass it to Log as well.
 */
package com.dalvatra.lib.log

import android.util.Log
import org.apache.log4j.Logger
import org.apache.log4j.Priority

/**
 * Logger that writes straight to [Log] under [tag]; the generic log(Priority, ...) calls are ignored.
 */
class NativeLogger : Logger("native-instance") {
    /**
     * Read on every call, so changing it redirects all later output.
     */
    var tag: String = "native"

    override fun log(priority: Priority?, message: Any?) {
    }

    override fun log(priority: Priority?, message: Any?, t: Throwable?) {
    }

    override fun debug(message: Any?) {
        // A null message is logged as the text "null", since toString on a nullable receiver does
        // not throw.
        Log.d(tag, message.toString())
    }

    override fun error(message: Any?) {
        Log.e(tag, message.toString())
    }

    override fun fatal(message: Any?) {
        Log.wtf(tag, message.toString())
    }

    override fun info(message: Any?) {
        Log.i(tag, message.toString())
    }

    override fun trace(message: Any?) {
        Log.v(tag, message.toString())
    }

    override fun warn(message: Any?) {
        Log.w(tag, message.toString())
    }

    override fun debug(message: Any?, t: Throwable?) {
        // A null t logs the message alone.
        Log.d(tag, message.toString(), t)
    }

    override fun error(message: Any?, t: Throwable?) {
        Log.e(tag, message.toString(), t)
    }

    override fun fatal(message: Any?, t: Throwable?) {
        Log.wtf(tag, message.toString(), t)
    }

    override fun info(message: Any?, t: Throwable?) {
        Log.i(tag, message.toString(), t)
    }

    override fun trace(message: Any?, t: Throwable?) {
        Log.v(tag, message.toString(), t)
    }

    override fun warn(message: Any?, t: Throwable?) {
        Log.w(tag, message.toString(), t)
    }


}
