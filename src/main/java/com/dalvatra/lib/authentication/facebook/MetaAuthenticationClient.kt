/*
 * Runs Facebook login and logout. Each login first initializes the SDK with the given application
 * ID and client token, then continues in the SDK's init callback. It registers a LoginCallback on
 * the shared LoginManager and starts a FacebookLoginDelegate. The LoginCallback is wrapped in a
 * FinishingCallback, which closes the transparent activity before passing the result on. A
 * successful login is stored in currentResult, which isLoggedIn needs together with an active
 * access token.
 */
package com.dalvatra.lib.authentication.facebook

import android.content.Context
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.FacebookSdk.InitializeCallback
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.dalvatra.lib.api.ICallback
import com.dalvatra.lib.api.onCallback
import com.dalvatra.lib.log.ILogger

/**
 * 登入client
 *
 */
object MetaAuthenticationClient {

    /**
     * Set only by LoginCallback.onSuccess. While it is null, isLoggedIn reports false even with an
     * active access token.
     */
    var currentResult: LoginResult? = null

    private fun initSdk(
        context: Context,
        applicationId: String,
        clientToken: String,
        callback: InitializeCallback
    ) {
        FacebookSdk.setApplicationId(applicationId)
        FacebookSdk.setClientToken(clientToken)
        FacebookSdk.sdkInitialize(context, callback)
    }

    private fun performLogin(callback: ICallback<LoginResult>) {
        // isLoggedIn has just required currentResult to be non-null. So the stored result is
        // returned with ALREADY_LOGIN and no new login starts.
        if (isLoggedIn()) {
            ILogger.getLogger(FacebookModule.MODULE).warn("already login")
            onCallback(
                callback,
                MetaCode.ALREADY_LOGIN,
                currentResult!!
            )
        } else {
            // A fresh CallbackManager is made for each attempt. The same one goes to the delegate
            // and to registerCallback, so the delegate's results reach this LoginCallback.
            val callbackManager = CallbackManager.Factory.create()
            val loginDelegate = FacebookLoginDelegate(
                LoginManager.getInstance(),
                callbackManager
            )
            LoginManager.getInstance()
                .registerCallback(
                    callbackManager,
                    LoginCallback(
                        FinishingCallback(
                            loginDelegate,
                            callback
                        )
                    )
                )
            // 开始 facebook 登入
            loginDelegate.start()
        }
    }

    private fun performLogout(callback: ICallback<Unit>?) {
        LoginManager.getInstance().logOut()
        callback?.let {
            onCallback(it, MetaCode.SUCCESS)
        }
    }

    /**
     * 登入入口(提供Facebook Application ID以及Client Token)
     * @param context 登入调用的context
     * @param applicationID Facebook Application ID
     * @param clientToken Facebook Client Token
     * @param callback 登入结果回调
     */
    fun login(
        context: Context,
        applicationID: String,
        clientToken: String,
        callback: ICallback<LoginResult>
    ) {
        // The login runs only after the SDK reports that it is initialized.
        initSdk(context, applicationID, clientToken) {
            performLogin(callback)
        }
    }

    /**
     * 退出登入入口(提供Facebook Application ID以及Client Token)
     *
     * @param context 登入调用的context
     * @param applicationID Facebook Application ID
     * @param clientToken Facebook Client Token
     * @param callback 登入结果回调
     */
    fun logout(
        context: Context,
        applicationID: String?,
        clientToken: String?,
        callback: ICallback<Unit>?
    ) {
        // When already logged in, logout runs directly without initializing the SDK again.
        if (isLoggedIn()) {
            LoginManager.getInstance().logOut()
            callback?.let {
                onCallback(
                    it,
                    MetaCode.SUCCESS
                )
            }
        } else {
            // 无法判断sdk是否初始化
            if (applicationID != null && applicationID.isNotEmpty() && clientToken != null && clientToken.isNotEmpty()) {
                // Both credentials must be non-empty to initialize before logging out. A null or
                // empty one gives NOT_LOGIN instead.
                initSdk(context, applicationID, clientToken) {
                    performLogout(callback)
                }
            } else {
                callback?.let {
                    onCallback(it, MetaCode.NOT_LOGIN)
                }
            }
        }
    }

    private fun isLoggedIn(): Boolean {
        // Requires both an active access token and a result stored by LoginCallback.
        return AccessToken.isCurrentAccessTokenActive() && currentResult != null
    }

    /**
     * Maps the SDK's login outcome to MetaCode values: cancel gives CANCEL_LOGIN, error gives
     * LOGIN_ERROR, and success stores the result and gives SUCCESS.
     */
    class LoginCallback(private val finishing: FinishingCallback) :
        FacebookCallback<LoginResult> {
        override fun onCancel() {
            ILogger.getLogger(FacebookModule.MODULE).warn("cancel login")
            onCallback(finishing, MetaCode.CANCEL_LOGIN)
        }

        override fun onError(error: FacebookException) {
            ILogger.getLogger(FacebookModule.MODULE)
                .warn("facebook login failed", error)
            // Passes the exception's text as the message, rather than LOGIN_ERROR's resource
            // string.
            finishing.onCallback(MetaCode.LOGIN_ERROR.code(), error.toString())
        }

        override fun onSuccess(result: LoginResult) {
            currentResult = result
            onCallback(finishing, MetaCode.SUCCESS, result)
        }
    }

    class FinishingCallback(
        private val loginDelegate: FacebookLoginDelegate,
        private val callback: ICallback<LoginResult>
    ) : ICallback<LoginResult> {
        override fun onCallback(apiCode: Int, message: String, result: LoginResult?) {
            // Closes the transparent activity first, then forwards the code, message and result
            // unchanged.
            loginDelegate.finishActivity()
            callback.onCallback(apiCode, message, result)
        }
    }
}
