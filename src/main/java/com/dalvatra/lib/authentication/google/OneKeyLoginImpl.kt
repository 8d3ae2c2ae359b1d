/*
 * Runs a Google One Tap sign-in inside a transparent activity. start() opens that activity with
 * this delegate, and onCreated launches the intent sender from the BeginSignInResult under
 * LOGIN_REQ. onActivityResult closes the activity and reads the returned intent into one callback.
 * An ID token or a password is passed on with its credential, while a cancel, an empty credential
 * or an ApiException is reported with a code alone.
 */
package com.dalvatra.lib.authentication.google

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.blankj.utilcode.util.ActivityUtils
import com.dalvatra.lib.api.ICallback
import com.dalvatra.lib.api.onCallback
import com.dalvatra.lib.log.ILogger
import com.dalvatra.lib.util.view.ITransparentActivity
import com.google.android.gms.auth.api.identity.BeginSignInResult
import com.google.android.gms.auth.api.identity.SignInClient
import com.google.android.gms.auth.api.identity.SignInCredential
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes

/**
 * One Tap 登录：透明 Activity 启动 beginSignIn 给出的界面，从返回结果读取凭证
 */
class OneKeyLoginImpl(
    private val signInClient: SignInClient,
    private val beginSignInResult: BeginSignInResult,
    private val callback: ICallback<SignInCredential>
) : ITransparentActivity.TransActivityDelegate() {

    override fun onCreated(activity: ITransparentActivity, savedInstanceState: Bundle?) {
        activity.startIntentSenderForResult(
            beginSignInResult.pendingIntent.intentSender, LOGIN_REQ, null, 0, 0, 0
        )
    }

    override fun onActivityResult(
        activity: ITransparentActivity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // A result for another request code is logged and dropped, and the transparent activity
        // stays open, since finish comes after this check.
        if (requestCode != LOGIN_REQ) {
            ILogger.getLogger("google-identity").warn("not google one tap request")
            return
        }
        // Finished before the callback, so the transparent activity closes whichever of the
        // outcomes below follows.
        activity.finish()
        // Only a cancel with no data short-cuts here; a cancel carrying data is still parsed, and
        // an ApiException with status CANCELED also ends as CANCEL_LOGIN.
        if (resultCode == Activity.RESULT_CANCELED && data == null) {
            onCallback(callback, GoogleCode.CANCEL_LOGIN)
            return
        }
        try {
            val credential = signInClient.getSignInCredentialFromIntent(data)
            when {
                // The ID token is checked first, so a credential holding both a token and a
                // password reports LOGIN_BY_ID.
                credential.googleIdToken != null -> onCallback(callback, GoogleCode.LOGIN_BY_ID, credential)
                credential.password != null -> onCallback(callback, GoogleCode.LOGIN_BY_PASSWORD, credential)
                else -> onCallback(callback, GoogleCode.NO_CREDENTIALS)
            }
        } catch (e: ApiException) {
            ILogger.getLogger("google-identity").warn("read one tap credential failed", e)
            if (e.statusCode == CommonStatusCodes.CANCELED) {
                onCallback(callback, GoogleCode.CANCEL_LOGIN)
            } else {
                // Other failures pass the ApiException's raw status code as the callback code
                // rather than a GoogleCode.
                callback.onCallback(e.statusCode, e.localizedMessage ?: "unknow error")
            }
        }
    }

    internal fun start() {
        ITransparentActivity.start(ActivityUtils.getTopActivity(), this)
    }

    companion object {

        const val LOGIN_REQ = 11
    }
}
