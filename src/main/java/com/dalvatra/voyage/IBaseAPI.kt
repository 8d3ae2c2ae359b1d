/*
 * Forwards game-facing SDK calls to the InitBusiness, LoginBusiness, PurchaseBusiness and
 * GameRoleBusiness objects, and gates most of them on state read from IRuntimeConfig.require().
 * Calls that need a signed-in account check accountLogin first; if it is false they report
 * NOT_LOGIN through the caller's callback and stop. registerGlobalCallback and beforeLoginCheck
 * compare sdkStatus against INITIALIZED and LOGINED by their ordering. So init comes before
 * registerGlobalCallback, and sign-in comes before logout, orderQuery, uploadGameRoleInfo and
 * productCheck.
 */
package com.dalvatra.voyage

import android.app.Application
import com.blankj.utilcode.util.Utils
import com.dalvatra.lib.api.ICallback
import com.dalvatra.lib.api.IJsonCallback
import com.dalvatra.lib.api.IResultCallback
import com.dalvatra.voyage.business.GameRoleBusiness
import com.dalvatra.voyage.business.InitBusiness
import com.dalvatra.voyage.business.LoginBusiness
import com.dalvatra.voyage.business.PurchaseBusiness
import com.dalvatra.voyage.enums.BusinessCode
import com.dalvatra.voyage.enums.SDKStatus
import com.dalvatra.voyage.enums.UploadRoleType
import com.dalvatra.voyage.extend.dispatchCallback
import com.dalvatra.voyage.extend.dispatchCallbackWithCode
import com.dalvatra.voyage.model.request.GameRoleInfoParam
import com.dalvatra.voyage.model.response.ProductConfigRes
import com.dalvatra.voyage.utils.IRuntimeConfig
import com.meituan.android.walle.WalleChannelReader

open class IBaseAPI {
    /**
     * Stays null until registerGlobalCallback succeeds, and globalCallback() does nothing while it
     * is null.
     */
    private var globalCallback: IJsonCallback? = null

    fun init(
        appId: String,
        appKey: String,
        sandbox: Boolean = false,
        listener: IJsonCallback,
    ) {
        InitBusiness.initialize(appId, appKey, sandbox, listener)
    }

    fun startAppsFlyer(customerUid: String?) {
        InitBusiness.startAppsflyer(customerUid)
    }

    fun registerGlobalCallback(callback: IJsonCallback) {
        val runtimeConfig = IRuntimeConfig.require()
        // Any status ordered before INITIALIZED is rejected, and the early return leaves any
        // previously registered callback in place.
        if (runtimeConfig.sdkStatus < SDKStatus.INITIALIZED) {
            return callback.dispatchCallbackWithCode(BusinessCode.NOT_INITIALIZED)
        }
        this.globalCallback = callback
    }

    fun onApplicationCreate(application: Application) {
        InitBusiness.initOnApplicationCreate(application)
    }

    val androidID: String
        get() {
            return IRuntimeConfig.require().androidId
        }

    val aaid: String
        get() {
            val runtimeConfig = IRuntimeConfig.require()
            return runtimeConfig.aaid
        }


    fun logout(callback: IJsonCallback) {
        if (!IRuntimeConfig.require().accountLogin) {
            return callback.dispatchCallbackWithCode(BusinessCode.NOT_LOGIN)
        }
        // The wrapper drops the third callback argument, so only the code and message reach the
        // caller.
        LoginBusiness.logoutAndNotify(ICallback { code, message, _ ->
            callback.dispatchCallback(code, message)
        })
    }

    fun globalCallback(code: Int, message: String, result: Any? = null) {
        this.globalCallback?.dispatchCallback(code, message, result)
    }

    fun orderQuery(cpOrderNo: String, callback: IResultCallback<Boolean>) {
        if (!IRuntimeConfig.require().accountLogin) {
            return callback.dispatchCallbackWithCode(BusinessCode.NOT_LOGIN)
        }
        PurchaseBusiness.pollOrder(cpOrderNo, callback)
    }

    fun uploadGameRoleInfo(gameRoleInfo: GameRoleInfoParam, uploadRoleType: UploadRoleType, callback: IJsonCallback) {
        if (!IRuntimeConfig.require().accountLogin) {
            return callback.dispatchCallbackWithCode(BusinessCode.NOT_LOGIN)
        }
        // Whatever code comes back, the caller receives true as the result value, and the upstream
        // result is ignored.
        GameRoleBusiness.uploadGameRole(gameRoleInfo, uploadRoleType, IResultCallback { code, message, _ ->
            callback.dispatchCallback(code, message, true)
        })
    }

    internal fun productCheck(productId: String, callback: IResultCallback<ProductConfigRes>) {
        if (!IRuntimeConfig.require().accountLogin) {
            return callback.dispatchCallbackWithCode(BusinessCode.NOT_LOGIN)
        }
        PurchaseBusiness.checkProduct(productId, callback)
    }

    /**
     * Returns true only for a status at or past INITIALIZED but before LOGINED. For example,
     * LOGINED reports ALREADY_LOGIN and returns false, and a status before INITIALIZED reports
     * NOT_INITIALIZED and returns false. Every false return has already reported its code.
     */
    internal fun beforeLoginCheck(callback: IJsonCallback): Boolean {
        val runtimeConfig = IRuntimeConfig.require()
        if (runtimeConfig.sdkStatus >= SDKStatus.LOGINED) {
            callback.dispatchCallbackWithCode(BusinessCode.ALREADY_LOGIN)
            return false
        }
        if (runtimeConfig.sdkStatus >= SDKStatus.INITIALIZED) {
            return true
        }
        callback.dispatchCallbackWithCode(BusinessCode.NOT_INITIALIZED)
        return false
    }

    val channel: String
        get() {
            // The second argument is the fallback used when no channel is found, so the result is
            // expected to be non-null here.
            return WalleChannelReader.getChannel(Utils.getApp(), "none")!!
        }
}
