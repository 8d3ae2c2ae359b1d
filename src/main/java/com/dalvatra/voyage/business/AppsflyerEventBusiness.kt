/*
 * Thin wrapper over the AppsFlyer singleton that sets the customer user id and additional data and
 * logs in-app events. Each event is logged against the app context from Utils.getApp, with a
 * LogEventCallback that logs the outcome under the event's name.
 */
package com.dalvatra.voyage.business

import com.appsflyer.AppsFlyerLib
import com.blankj.utilcode.util.Utils
import com.dalvatra.voyage.enums.AppsFlyerEvent
import com.dalvatra.voyage.utils.IRuntimeConfig

internal object AppsflyerEventBusiness {

    internal const val PARAMS_OPENID = "af_openid"
    internal const val PARAMS_USERID = "af_userid"
    internal const val PARAMS_PRODUCT_ID = "af_goodsid"
    internal const val PARAMS_PRODUCT_NUM = "af_goodsnum"

    internal fun setCustomerUserId(userId: String) {
        appsFlyerInstance().setCustomerUserId(userId)
    }

    fun setAdditionalData(data: Map<String, Any>) {
        appsFlyerInstance().setAdditionalData(data)
    }

    fun appsFlyerInstance(): AppsFlyerLib = AppsFlyerLib.getInstance()

    /**
     * 自定义事件
     * @param eventName 自定义事件名
     * @param values 附加参数
     */
    fun logEvent(eventName: String, values: Map<String, Any?> = emptyMap()) {

        AppsFlyerLib.getInstance().logEvent(Utils.getApp(), eventName, values, LogEventCallback(eventName))
    }

    /**
     * 系统定义的事件
     * @param eventName 自定义事件名
     * @param values 附加参数
     */
    internal fun logEvent(eventName: AppsFlyerEvent, values: Map<String, Any?> = emptyMap()) {
        logEvent(eventName.eventName, values)
    }

    /**
     * Reads openId from IRuntimeConfig.require() when called and sends it with the given userId
     * under the af_openid and af_userid keys.
     */
    fun reportRegisterComplete(userId: String) {
        logEvent(AppsFlyerEvent.REGISTER_COMPLETE.eventName,
                mutableMapOf(Pair(AppsflyerEventBusiness.PARAMS_OPENID, IRuntimeConfig.require().openId),
                        Pair(AppsflyerEventBusiness.PARAMS_USERID, userId)))
    }
}
