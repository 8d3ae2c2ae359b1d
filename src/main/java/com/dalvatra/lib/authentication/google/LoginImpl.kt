/*
 * Transparent-activity delegate that shows the Google sign-in screen and turns its result into a
 * callback. start opens the activity over the top one, and onCreated launches the client's sign-in
 * intent with request code LOGIN_REQ. onActivityResult then closes the activity and reports the
 * account or the failure.
 */
package com.dalvatra.lib.authentication.google

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import com.blankj.utilcode.util.ActivityUtils
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.dalvatra.lib.api.ICallback
import com.dalvatra.lib.api.onCallback
import com.dalvatra.lib.log.ILogger
import com.dalvatra.lib.util.view.ITransparentActivity

/**
 * 通过google打开登入框进行登入实现
 */
class LoginImpl(private val signInClient: GoogleSignInClient, private val callback: ICallback<GoogleSignInAccount>) :
        ITransparentActivity.TransActivityDelegate() {

    override fun onActivityResult(activity: ITransparentActivity, requestCode: Int,
                                  resultCode: Int, data: Intent?) {
        // Results for other request codes are only logged, and the activity stays open for them.
        if (requestCode != LOGIN_REQ) {
            ILogger.getLogger("google-identity").warn("not google login request")
            return
        }
        activity.finish()

        ILogger.getLogger("google-identity").info("login result code: $resultCode, data: $data")

        // getResult with ApiException rethrows a failed sign-in as that exception, so the catch
        // below handles it.
        val completedTask = GoogleSignIn.getSignedInAccountFromIntent(data)
        try {
            val account = completedTask.getResult(ApiException::class.java)
            // A parsed account is reported with LOGIN_BY_ID (-104), not SUCCESS.
            onCallback(callback, GoogleCode.LOGIN_BY_ID, account)
        } catch (e: ApiException) {
            // 解析错误时尝试获取返回的状态
            // 正常流程不会有状态返回
            val status: Status? = if (data != null && data.hasExtra("googleSignInStatus")) {
                data.getParcelableExtra("googleSignInStatus")
            } else {
                null
            }
            ILogger.getLogger("google-identity").warn("parse sign in account failed, status: $status", e)
            // The message falls back from the exception text to the status extra, then to a fixed
            // string. The code is the exception's status code.
            val message = e.localizedMessage ?: status?.toString() ?: "unknow error"
            callback.onCallback(e.statusCode, message)
        }
    }

    override fun onCreated(activity: ITransparentActivity, savedInstanceState: Bundle?) {
        // 透明窗口不接收触摸事件，并监听窗口外的触摸
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        activity.startActivityForResult(signInClient.signInIntent, LOGIN_REQ)
    }

    internal fun start() {
        ITransparentActivity.start(ActivityUtils.getTopActivity(), this)
    }

    companion object {

        /**
         * Request code that ties the sign-in intent launched in onCreated to its result.
         */
        const val LOGIN_REQ = 9
    }

}
