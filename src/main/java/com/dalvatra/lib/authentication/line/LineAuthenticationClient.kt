/*
 * Signs a user in to and out of LINE. signIn stores the channel id and opens a transparent
 * activity whose LoginDelegate starts LINE's login intent under LOGIN_REQ, then maps the result's
 * response code to a LineCode. signOut can fall back to the id kept by the last signIn, so calling
 * it with no id works only after a signIn in the same process.
 */
package com.dalvatra.lib.authentication.line

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.ThreadUtils
import com.dalvatra.lib.api.ICallback
import com.dalvatra.lib.api.onCallback
import com.dalvatra.lib.log.ILogger
import com.dalvatra.lib.util.view.ITransparentActivity
import com.linecorp.linesdk.LineApiResponseCode
import com.linecorp.linesdk.api.LineApiClientBuilder
import com.linecorp.linesdk.auth.LineLoginApi
import com.linecorp.linesdk.auth.LineLoginResult

/**
 * LINE 登录：登录页由透明 Activity 启动，结果从 Activity 返回
 */
object LineAuthenticationClient {

    private const val MODULE = "line-identity"

    const val LOGIN_REQ = 10

    /**
     * Kept in memory only; null until the first signIn.
     */
    private var channelId: String? = null

    fun signIn(context: Context, channelId: String, callback: ICallback<LineLoginResult>) {
        this.channelId = channelId
        ITransparentActivity.start(ActivityUtils.getTopActivity(), LoginDelegate(context, channelId, callback))
    }

    /**
     * Logs out on an IO thread, since the LINE client calls its server; the result comes back on
     * the main thread.
     */
    fun signOut(context: Context?, channelId: String?, callback: ICallback<Unit>?) {
        // A null or empty id falls back to the stored one; e.g. signOut(ctx, "", cb) after
        // signIn(ctx, "123", ...) logs out channel "123".
        val id = channelId?.takeIf { it.isNotEmpty() } ?: this.channelId
        // With no context, or no id from either source, NOT_LOGIN is reported at once and no
        // logout is attempted.
        if (context == null || id == null) {
            callback?.let { onCallback(it, LineCode.NOT_LOGIN) }
            return
        }
        ThreadUtils.executeByIo(object : ThreadUtils.SimpleTask<Boolean>() {
            override fun doInBackground(): Boolean {
                // A fresh API client is built for each logout; only the response's isSuccess is
                // kept.
                return LineApiClientBuilder(context, id).build().logout().isSuccess
            }

            override fun onSuccess(result: Boolean) {
                // A failed logout is reported as NOT_LOGIN, not as an error.
                callback?.let { onCallback(it, if (result) LineCode.SUCCESS else LineCode.NOT_LOGIN) }
            }
        })
    }

    /**
     * Holds one sign-in's context, channel id and callback for the transparent activity it runs
     * in.
     */
    private class LoginDelegate(
        private val context: Context,
        private val channelId: String,
        private val callback: ICallback<LineLoginResult>
    ) : ITransparentActivity.TransActivityDelegate() {

        override fun onCreated(activity: ITransparentActivity, savedInstanceState: Bundle?) {
            activity.startActivityForResult(LineLoginApi.getLoginIntent(context, channelId), LOGIN_REQ)
        }

        override fun onActivityResult(
            activity: ITransparentActivity,
            requestCode: Int,
            resultCode: Int,
            data: Intent?
        ) {
            // Other request codes are ignored and the transparent activity is left open.
            if (requestCode != LOGIN_REQ) {
                return
            }
            activity.finish()
            val result = LineLoginApi.getLoginResultFromIntent(data)
            ILogger.getLogger(MODULE).info("line login result: ${result.responseCode}")
            when (result.responseCode) {
                LineApiResponseCode.SUCCESS -> onCallback(callback, LineCode.SUCCESS, result)
                LineApiResponseCode.CANCEL -> onCallback(callback, LineCode.CANCEL_LOGIN)
                else -> callback.onCallback(LineCode.LOGIN_ERROR.code(), result.errorData.toString())
            }
        }
    }
}
