/*
 * Sets up the SDK in two stages that share state through IRuntimeConfig: initOnApplicationCreate
 * prepares the logger and AppsFlyer and stores the AppsFlyer key, and initialize then runs an
 * asynchronous chain. That chain moves the shared sdkStatus from UNINITIALIZED to INITIALIZING,
 * picks the domain, and obtains an advertising ID unless the stored one already passes
 * checkOaidIllegal. It then sets base headers and requests INIT_ANDROID, whose success fires
 * INIT_CONFIG and security activation together. Failure of either init request resets the status
 * and reports through the callback, while a stored config marks INITIALIZED.
 * initOnApplicationCreate must run first, because initialize stops with LACK_APPSFLYER_CONFIG
 * while the key is empty.
 */
package com.dalvatra.voyage.business

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import com.appsflyer.AppsFlyerLib
import com.appsflyer.attribution.AppsFlyerRequestListener
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.Utils
import com.dalvatra.lib.api.IJsonCallback
import com.dalvatra.lib.gaid.GaidClient
import com.dalvatra.lib.gaid.GaidCode
import com.dalvatra.lib.log.ILogger
import com.dalvatra.lib.log.Log4jConfigure
import com.dalvatra.lib.net.request.RequestParams
import com.dalvatra.voyage.VoyageApi
import com.dalvatra.voyage.VoyageConstants
import com.dalvatra.voyage.enums.AppsFlyerEvent
import com.dalvatra.voyage.enums.BusinessCode
import com.dalvatra.voyage.enums.SDKStatus
import com.dalvatra.voyage.enums.SdkEvent
import com.dalvatra.voyage.extend.createCommonParams
import com.dalvatra.voyage.extend.dispatchCallback
import com.dalvatra.voyage.extend.dispatchCallbackWithCode
import com.dalvatra.voyage.extend.isSuccessCode
import com.dalvatra.voyage.model.SystemConfigRes
import com.dalvatra.voyage.model.response.Response
import com.dalvatra.voyage.net.HttpHolder
import com.dalvatra.voyage.net.IResponse
import com.dalvatra.voyage.net.WebUrl
import com.dalvatra.voyage.utils.AppUtils
import com.dalvatra.voyage.utils.IMetadataUtils
import com.dalvatra.voyage.utils.IRuntimeConfig
import com.dalvatra.voyage.utils.ParamsUtils
import com.dalvatra.voyage.utils.PropertiesUtils

/**
 * 初始化Voyage业务类
 */
object InitBusiness : BaseBusiness() {
    /**
     * Read when the logger and AppsFlyer are set up, so set it before initOnApplicationCreate to
     * turn on logcat output and AppsFlyer debug logging.
     */
    var debug = false

    /**
     * 初始化，配置日志输出等
     */
    fun initOnApplicationCreate(context: Application) {
        // Must come first, because initLogger and every later Utils.getApp or ActivityUtils call
        // in this object depend on the application registered here.
        Utils.init(context)
        initLogger(context)

        // Whatever is stored under voyage_appsflyer_key is checked by initialize, which refuses to
        // continue while it is empty.
        IRuntimeConfig.require().appsflyerKey = IMetadataUtils.getValue(
            "voyage_appsflyer_key"
        )
        // appsflyer初始化
        AppsFlyerLib.getInstance().setDebugLog(debug)
        // The null conversion listener means no attribution data is delivered through this call.
        AppsFlyerLib.getInstance().init(IRuntimeConfig.require().appsflyerKey, null, context)
    }

    /**
     * 启动AppsFlyer
     */
    fun startAppsflyer(uid: String?) {
        // Starts from the application context and is replaced only when an activity is currently
        // on top.
        var context: ContextWrapper = Utils.getApp()
        val topActivity = ActivityUtils.getTopActivity()
        if (topActivity != null) {
            ILogger.getLogger("appsflyer").info("invoke start appsflyer in activity, use activity context")
            context = topActivity
        } else {
            ILogger.getLogger("appsflyer").info("use application context to start appsflyer")
        }

        // A null or empty uid skips the call, so no blank customer ID is passed on.
        if (!uid.isNullOrEmpty()) {
            AppsflyerEventBusiness.setCustomerUserId(uid)
        }
        // A null dev key makes start use the key given to init. The outcome is only logged, and
        // the INSTALL event below is sent without waiting for it.
        AppsFlyerLib.getInstance().start(context, null, object : AppsFlyerRequestListener {
            override fun onSuccess() {
                ILogger.getLogger("appsflyer").info("appsflyer start success")
            }

            override fun onError(code: Int, message: String) {
                ILogger.getLogger("appsflyer")
                    .warn("appsflyer start failed, code: $code, message: $message")
            }
        })

        // appsflyer上报安装事件
        AppsflyerEventBusiness.logEvent(AppsFlyerEvent.INSTALL)
    }

    /**
     * 初始化
     */
    fun initialize(
        appId: String,
        appKey: String,
        isSandbox: Boolean,
        callback: IJsonCallback
    ) {
        // 重复初始化
        if (IRuntimeConfig.require().sdkStatus == SDKStatus.INITIALIZING) {
            // A call made while the chain is running, or after it has succeeded, gets
            // INIT_DUPLICATE and changes no state.
            callback.dispatchCallbackWithCode(BusinessCode.INIT_DUPLICATE)
            return
        }
        if (IRuntimeConfig.require().sdkStatus == SDKStatus.INITIALIZED) {
            callback.dispatchCallbackWithCode(BusinessCode.INIT_DUPLICATE)
            return
        }
        // Empty credentials are rejected before sdkStatus is touched, so the caller can simply
        // retry with valid values.
        if (appId.isEmpty() || appKey.isEmpty()) {
            callback.dispatchCallbackWithCode(BusinessCode.PARAMETER_INVALID)
            return
        }

        ILogger.getLogger(VoyageConstants.TAG).info("start to init")
        // 初始化中标记
        IRuntimeConfig.require().sdkStatus = SDKStatus.INITIALIZING
        // These values are stored before any request is sent, so the requests made later in the
        // chain can read them from IRuntimeConfig.
        IRuntimeConfig.require().sandbox = isSandbox
        IRuntimeConfig.require().appId = appId
        IRuntimeConfig.require().appKey = appKey
        IRuntimeConfig.require().channel = VoyageApi.instance.channel
        // The Android ID is looked up only when none is stored yet, and a non-blank value from an
        // earlier run is kept.
        if (IRuntimeConfig.require().androidId.isBlank()) {
            IRuntimeConfig.require().androidId = DeviceUtils.getAndroidID()
        }

        // The status goes back to UNINITIALIZED, so a later call is not taken for a duplicate.
        if (IRuntimeConfig.require().appsflyerKey.isEmpty()) {
            IRuntimeConfig.require().sdkStatus = SDKStatus.UNINITIALIZED
            callback.dispatchCallbackWithCode(BusinessCode.LACK_APPSFLYER_CONFIG)
            return
        }
        // 有Appsflyer配置才初始化
        configureDomain(isSandbox)
        // The application context is used for the GAID lookup whether or not an activity exists.
        fetchAaidAndContinue(Utils.getApp(), callback)
    }

    /**
     * 上报初始化失败
     */
    private fun reportInitFailure(
        code: Int,
        message: String,
        response: Response<*>?,
        callback: IJsonCallback?
    ) {
        // Resetting to UNINITIALIZED lets a later initialize call start over instead of being
        // rejected as a duplicate.
        IRuntimeConfig.require().sdkStatus = SDKStatus.UNINITIALIZED
        OperationEventBusiness.reportEvent(
            SdkEvent.INIT_FAILED,
            OperationEventBusiness.uploadArgument(code, message, false)
        )
        ILogger.getLogger(VoyageConstants.TAG).warn("init failed, callback")
        // With a null callback, the failure is recorded only as an INIT_FAILED event and a log
        // line.
        callback?.dispatchCallback(code, message, response)
    }

    /**
     * 初始化日志相关
     */
    private fun initLogger(context: Context) {
        // Only the first configuration takes effect; any later call keeps the existing setup and
        // just logs a warning.
        if (!ILogger.isConfigured()) {
            val configure = Log4jConfigure.Builder.newBuilder()
            configure.useLogCat(debug)
            // 不输出日志到本地文件
            configure.useFileAppender(false)
            ILogger.init(configure)
        } else {
            ILogger.getLogger(VoyageConstants.TAG).warn("logger library already initialized")
        }
    }

    /**
     * 获取广告ID
     */
    private fun fetchAaidAndContinue(
        context: Context,
        callback: IJsonCallback
    ) {
        // 已经有id
        if (ParamsUtils.checkOaidIllegal(IRuntimeConfig.require().aaid)) {
            // A stored aaid that passes checkOaidIllegal skips the GAID lookup, and the chain goes
            // straight to headers and the init request.
            HttpHolder.getInstance().headerInterceptor.setBaseHeadersAfterAgreePolicy()
            requestInitAndroid(callback)
        } else {
            ILogger.getLogger(VoyageConstants.TAG).info("start get gaid")
            GaidClient.getGaid(context, object : IJsonCallback {
                override fun onCallback(
                    code: Int,
                    message: String,
                    result: String?
                ) {
                    ILogger.getLogger(VoyageConstants.TAG)
                        .info("get gaid result, code: $code, message: $message")
                    if (code == GaidCode.SUCCESS.code()) {
                        // A successful lookup replaces aaid only when its result passes
                        // checkOaidIllegal; otherwise the previous value stays.
                        if (ParamsUtils.checkOaidIllegal(result!!)) {
                            IRuntimeConfig.require().aaid = result
                        }
                    } else {
                        // A failed lookup is reported as AAID_FAILED but is not fatal, and
                        // initialization continues below with whatever aaid is stored.
                        OperationEventBusiness.reportEvent(
                            SdkEvent.AAID_FAILED,
                            OperationEventBusiness.uploadArgument(code, message, false)
                        )
                    }
                    // Saves the current aaid, which is either the new result or the earlier value.
                    ParamsUtils.saveID(IRuntimeConfig.require().aaid)

                    // On both paths, the base headers are set before requestInitAndroid sends its
                    // request.
                    HttpHolder.getInstance().headerInterceptor.setBaseHeadersAfterAgreePolicy()
                    requestInitAndroid(callback)
                }
            })
        }
    }

    /**
     * 存在前台Activity时直接执行next，否则等待Activity创建后执行
     */
    fun runOnTopActivity(next: () -> Unit) {
        // With no activity on top, next is deferred until an activity is created.
        val topActivity = ActivityUtils.getTopActivity()
        if (topActivity != null) {
            ILogger.getLogger(VoyageConstants.TAG)
                .info("top activity $topActivity not null, ready to next")
            next()
        } else {
            ILogger.getLogger(VoyageConstants.TAG).warn("top activity is null, wait to activity create")
            ActivityUtils.addActivityLifecycleCallbacks(object : Utils.ActivityLifecycleCallbacks() {
                override fun onActivityCreated(activity: Activity) {
                    ILogger.getLogger(VoyageConstants.TAG)
                        .info("activity $activity on create, ready to next")
                    // next runs for the first activity created, and then the callback unregisters
                    // itself, so later activities do not run it again.
                    next()

                    ActivityUtils.removeActivityLifecycleCallbacks(this)
                }
            })
        }
    }

    /**
     * 激活安全功能
     */
    private fun activateSecurity(callback: IJsonCallback?) {
        // The common parameters plus channel are sent, and the empty response handler means the
        // result affects neither sdkStatus nor the callback.
        val params = createCommonParams()
        params["channel"] = IRuntimeConfig.require().channel
        HttpHolder.getInstance().httpApi().request(
            WebUrl.SECURITY_ACTIVATE,
            params,
            object : IResponse<Boolean>() {
                override fun onResponse(
                    code: Int,
                    message: String,
                    response: Response<Boolean>?
                ) {
                }
            }
        )
    }

    /**
     * 按环境配置域名并初始化网络
     */
    private fun configureDomain(isSandbox: Boolean) {
        val properties: PropertiesUtils =
            PropertiesUtils.requireInstance("boom-config.properties")
        // For example, isSandbox true reads domain.sandbox from boom-config.properties, and false
        // reads domain.normal.
        val key =
            if (isSandbox) "domain.sandbox" else "domain.normal"
        IRuntimeConfig.require().domain = properties.getRequiredProperty(key)
        HttpHolder.getInstance().initHttp(20000)
    }

    /**
     * 请求初始化接口
     */
    private fun requestInitAndroid(callback: IJsonCallback?) {
        val packageName = Utils.getApp()?.packageName
        val signature: String = AppUtils.getAppSignature(Utils.getApp())
        val params: MutableMap<String, String> = RequestParams()
        // A null package name is sent as an empty string rather than dropped.
        params["packageName"] = packageName?: ""
        params["signature"] = signature

        HttpHolder.getInstance().httpApi().request(
            WebUrl.INIT_ANDROID,
            params,
            object : IResponse<Boolean>() {
                override fun onResponse(code: Int, message: String, response: Response<Boolean>?) {
                    // Config loading and security activation start together; only INIT_CONFIG
                    // decides success, and security is not awaited.
                    if (isSuccessCode(code)) {
                        // 请求配置信息接口
                        requestInitConfig(callback)
                        // 激活安全
                        activateSecurity(callback)
                    } else {
                        // The qualified call reaches the object's method from inside the anonymous
                        // IResponse.
                        this@InitBusiness.reportInitFailure(code, message, response, callback)
                    }
                }
            }
        )
    }

    /**
     * 请求配置接口
     */
    private fun requestInitConfig(callback: IJsonCallback?) {
        HttpHolder.getInstance().httpApi().request(
            WebUrl.INIT_CONFIG,
            null,
            object : IResponse<SystemConfigRes>() {
                override fun onResponse(
                    code: Int, message: String,
                    response: Response<SystemConfigRes>?
                ) {
                    if (isSuccessCode(code)) {
                        // The config is stored before success is reported, so code reacting to the
                        // callback can read systemConfig.
                        val systemConfigRes = response!!.result
                        IRuntimeConfig.require().systemConfig = systemConfigRes!!

                        reportInitSuccess(callback)
                    } else {
                        reportInitFailure(
                            code, message,
                            response,
                            callback
                        )
                    }
                }
            }
        )
    }

    /**
     * 初始化成功
     */
    private fun reportInitSuccess(callback: IJsonCallback?) {
        // INITIALIZED is set before the callback runs, so an initialize call made from inside the
        // callback is rejected as a duplicate.
        IRuntimeConfig.require().sdkStatus = SDKStatus.INITIALIZED
        val code = BusinessCode.SUCCESS
        // The success event carries BusinessCode.SUCCESS and no message, in the same shape as
        // INIT_FAILED.
        OperationEventBusiness.reportEvent(
            SdkEvent.INIT_SUCCESS,
            OperationEventBusiness.uploadArgument(code.code, null, false)
        )
        ILogger.getLogger(VoyageConstants.TAG).info("init success, callback")
        callback.dispatchCallbackWithCode(code)
    }
}
