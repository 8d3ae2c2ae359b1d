/*
 * Delegate for a transparent activity that runs a Facebook login. start opens the activity over
 * the top activity, and onCreated starts the login from it. Results reach the CallbackManager
 * either through the activity result registry or through onActivityResult. The activity is kept so
 * the result callback can close it with finishActivity.
 */
package com.dalvatra.lib.authentication.facebook

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultRegistryOwner
import com.blankj.utilcode.util.ActivityUtils
import com.facebook.CallbackManager
import com.facebook.login.LoginManager
import com.dalvatra.lib.util.view.ITransparentActivity

/**
 * 开始登入请求代理
 *
 * 用来打开透明Activity以获取[ActivityResultRegistry]，使用[FacebookSdk]提供的[CallbackManager]
 * 处理[ITransparentActivity.onActivityResult]
 *
 */
class FacebookLoginDelegate(
    private val loginManager: LoginManager,
    private val callbackManager: CallbackManager
) : ITransparentActivity.TransActivityDelegate() {
    private var transparentActivity: ITransparentActivity? = null
    /**
     * Set when the login went through the result registry. In that case onActivityResult skips
     * forwarding, so the CallbackManager does not get the result a second time.
     */
    private var usingResultRegistry = false

    /**
     * Does nothing if onCreated has not run yet.
     */
    fun finishActivity() {
        transparentActivity?.finish()
    }

    override fun onActivityResult(
        activity: ITransparentActivity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        if (!usingResultRegistry) {
            callbackManager.onActivityResult(requestCode, resultCode, data)
        }
        // 结果回调中调用finishActivity关闭Activity，具体见[MetaAuthenticationClient.FinishingCallback]
    }

    override fun onCreated(activity: ITransparentActivity, savedInstanceState: Bundle?) {
        transparentActivity = activity
        if (activity is ActivityResultRegistryOwner) {
            usingResultRegistry = true
            loginManager.logIn(activity, callbackManager, emptyList())
        } else {
            loginManager.logIn(activity, emptyList())
        }
    }

    fun start() {
        ITransparentActivity.start(ActivityUtils.getTopActivity(), this)
    }
}
