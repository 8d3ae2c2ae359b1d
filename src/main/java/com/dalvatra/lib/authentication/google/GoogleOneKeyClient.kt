/*
 * Starts Google One Tap sign-in with a cached SignInClient. Each entry builds a BeginSignInRequest
 * and calls beginSignIn. On success the BeginSignInResult goes to a new OneKeyLoginImpl, which is
 * started; on failure the exception becomes a status code and message for the callback. sign
 * offers every Google account on the device. signInEnablePassword also offers saved passwords,
 * lists only accounts already used to sign in, and can pick a single credential automatically.
 */
package com.dalvatra.lib.authentication.google

import android.content.Context
import com.google.android.gms.auth.api.identity.BeginSignInRequest
import com.google.android.gms.auth.api.identity.BeginSignInResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.identity.SignInClient
import com.google.android.gms.auth.api.identity.SignInCredential
import com.google.android.gms.common.api.ApiException
import com.dalvatra.lib.api.ICallback
import com.dalvatra.lib.api.IJsonCallback
import com.dalvatra.lib.api.onCallback
import com.dalvatra.lib.log.ILogger

/**
 * 一键登入（google）
 *
 * 具体参照google平台中名为“One Tap”的登入方式
 */
object GoogleOneKeyClient {

    /**
     * Created on first use from the context passed at that time; later calls reuse it.
     */
    private var client: SignInClient? = null

    private fun getClient(context: Context): SignInClient {
        if (client == null) {
            client = Identity.getSignInClient(context)
        }
        return client!!
    }

    fun sign(
        context: Context,
        serverClientId: String,
        callback: ICallback<SignInCredential>
    ) {
        val signInClient: SignInClient = getClient(context)
        // Requests a Google ID token for serverClientId. With filterByAuthorizedAccounts false,
        // accounts that never signed in to the app are listed too.
        val beginSignInRequest = BeginSignInRequest.builder()
            .setGoogleIdTokenRequestOptions(
                BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                    .setSupported(true)
                    .setServerClientId(serverClientId)
                    .setFilterByAuthorizedAccounts(false)
                    .build()
            )
            .build()
        signInClient.beginSignIn(beginSignInRequest)
            .addOnSuccessListener {
                startOneKeyLoginAfterBegin(signInClient, callback, it)
            }
            .addOnFailureListener {
                reportSignInFailure(callback, it)
            }
    }

    fun signInEnablePassword(
        context: Context,
        serverClientId: String,
        callback: ICallback<SignInCredential>
    ) {
        val signInClient = getClient(context)
        // Both the password and ID-token options are enabled, so the user may choose either kind
        // of credential.
        val signInRequest: BeginSignInRequest = BeginSignInRequest.builder()
            .setPasswordRequestOptions(
                BeginSignInRequest.PasswordRequestOptions.builder()
                    .setSupported(true)
                    .build()
            )
            .setGoogleIdTokenRequestOptions(
                BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                    .setSupported(true)
                    .setServerClientId(serverClientId) // Only show accounts previously used to sign in.
                    .setFilterByAuthorizedAccounts(true)
                    .build()
            )
            // Automatically sign in when exactly one credential is retrieved.
            .setAutoSelectEnabled(true)
            .build()
        signInClient.beginSignIn(signInRequest)
            .addOnSuccessListener {
                startPasswordLoginAfterBegin(signInClient, callback, it)
            }
            .addOnFailureListener {
                reportBeginSignInFailure(callback, it)
            }
    }

    fun signOut(context: Context, callback: IJsonCallback) {
        // Makes sure the cached client exists before signing out.
        getClient(context)
        if (client != null) {
            client!!.signOut()
            // SUCCESS is sent as soon as signOut is called, without waiting for its task.
            onCallback(callback, GoogleCode.SUCCESS)
        } else {
            onCallback(callback, GoogleCode.NOT_LOGIN)
        }
    }

    private fun reportSignInFailure(callback: ICallback<SignInCredential>, e: Exception) {
        // The code is an ApiException's status, otherwise NO_CREDENTIALS. For example, an
        // IllegalStateException with no message gives code -100 and message "unknow error".
        val message: String = e.localizedMessage ?: "unknow error"
        val statusCode: Int = if (e is ApiException) {
            e.statusCode
        } else {
            GoogleCode.NO_CREDENTIALS.code()
        }
        ILogger.getLogger("google-identity").warn("begin sign in failed", e)
        callback.onCallback(statusCode, message)
    }

    private fun startOneKeyLoginAfterBegin(
        signInClient: SignInClient,
        callback: ICallback<SignInCredential>,
        result: BeginSignInResult
    ) {
        OneKeyLoginImpl(signInClient, result, callback).start()
    }

    private fun startPasswordLoginAfterBegin(
        signInClient: SignInClient,
        callback: ICallback<SignInCredential>,
        result: BeginSignInResult
    ) {
        // Uses the same OneKeyLoginImpl path as sign, passing the begin result of
        // signInEnablePassword.
        OneKeyLoginImpl(signInClient, result, callback).start()
    }

    private fun reportBeginSignInFailure(
        callback: ICallback<SignInCredential>,
        e: Exception
    ) {
        // Same mapping as reportSignInFailure: the ApiException status code, else NO_CREDENTIALS
        // (-100), with the localized message or a fixed fallback.
        val message: String = e.localizedMessage ?: "unknow error"
        val statusCode: Int = if (e is ApiException) {
            e.statusCode
        } else {
            GoogleCode.NO_CREDENTIALS.code()
        }
        ILogger.getLogger("google-identity").warn("begin sign in failed", e)
        callback.onCallback(statusCode, message)
    }

}
