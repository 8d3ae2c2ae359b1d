/*
 * Sends a repeating anti-addiction heartbeat for the current openId. start takes the interval from
 * the runtime system config and, if no cycle is running, sends the first request. Each response
 * schedules the next request on a handler bound to the main looper, so the loop runs until stop
 * removes the pending message and clears started. The count sent with each request goes up by one
 * after every failed response and goes back to 1 after a success.
 */
package com.dalvatra.voyage.business

import android.os.Looper
import android.os.Message
import com.dalvatra.lib.net.request.RequestParams
import com.dalvatra.lib.util.BaseHandler
import com.dalvatra.lib.util.callbacks.HandlerCallback
import com.dalvatra.voyage.extend.isSuccessCode
import com.dalvatra.voyage.model.response.Response
import com.dalvatra.voyage.net.HttpHolder
import com.dalvatra.voyage.net.IResponse
import com.dalvatra.voyage.net.WebUrl
import com.dalvatra.voyage.utils.IRuntimeConfig

/**
 * 防沉迷
 */
internal object AntiAddictionBusiness : HandlerCallback {

    private const val MSG_WHAT = 1
    private const val DEFAULT_INTERVAL = 30
    private var started = false

    /**
     * Failed responses in a row plus one: after two failures the next request sends 3.
     */
    private var count = 1
    private var interval = DEFAULT_INTERVAL
    private var handler: BaseHandler? = BaseHandler(Looper.getMainLooper(), this)

    private fun requestActive() {
        val params = RequestParams()
        params["openId"] = IRuntimeConfig.require().openId
        params["interval"] = interval.toString()
        params["count"] = count.toString()

        HttpHolder.getInstance().httpApi().request(WebUrl.ANTI_ADDICTION_ACTIVE, params, AntiAddictionCallback())
    }

    fun stop() {
        handler?.removeMessages(MSG_WHAT)
        started = false
    }

    fun start() {

        val systemConfig = IRuntimeConfig.require().systemConfig
        // Sets a floor of 30 seconds on the configured interval, so 10 gives 30 and 45 gives 45.
        // Calling start again while the cycle runs only changes the delay used for later
        // scheduling.
        interval = if (systemConfig.antiAddictionInterval >= DEFAULT_INTERVAL) {
            systemConfig.antiAddictionInterval
        } else {
            DEFAULT_INTERVAL
        }
        if (!started) {
            started = true
            requestActive()
        }
    }

    override fun handleMessage(msg: Message?) {
        if (msg?.what == MSG_WHAT) {
            requestActive()
        }
    }

    private class AntiAddictionCallback : IResponse<Boolean>() {
        override fun onResponse(code: Int, message: String, result: Response<Boolean>?) {

            // Schedules the next request in milliseconds, e.g. 30 s gives 30000, whatever the
            // result, unless stop came while this request was under way.
            if (started) AntiAddictionBusiness.handler?.delaySend(MSG_WHAT, interval * 1000L)

            if (isSuccessCode(code)) {
                count = 1
            } else {
                count++
            }
        }
    }

}
