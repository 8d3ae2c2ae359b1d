/*
 * Listener passed with each AppsFlyer event that only logs whether the named event was sent, with
 * the code and message on failure.
 */
package com.dalvatra.voyage.business

import com.appsflyer.attribution.AppsFlyerRequestListener
import com.dalvatra.lib.log.ILogger.getLogger
import com.dalvatra.voyage.VoyageConstants

internal class LogEventCallback(private val eventName: String) : AppsFlyerRequestListener {
    override fun onError(code: Int, message: String) {
        getLogger(VoyageConstants.TAG).warn("log event: $eventName failed, code: $code, message: $message")
    }

    override fun onSuccess() {
        getLogger(VoyageConstants.TAG).info("log event: $eventName success")
    }
}
