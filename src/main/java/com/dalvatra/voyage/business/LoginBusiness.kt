/*
 * Drives SDK account login, binding and logout, and keeps session state in the shared
 * IRuntimeConfig (token, uniqueId, accountType, loginRes, sdkStatus). The public sign-in methods
 * run a platform client (Facebook, Google, Google one-tap, LINE). After authorization they either
 * log in on the server when cancelClosing is true, or bind the platform token to the current guest
 * uniqueId when it is false. Guest login runs prepareGuestLogin, which settles uniqueId, then
 * checkGuest, then loginGuest. autoLogin uses the cached token and continueLogin uses a traceId.
 * Results are reported through OperationEventBusiness, and failed binds and failures passed to
 * handleLoginFailure also sign out of the platform client.
 */
package com.dalvatra.voyage.business

import android.content.Context
import com.blankj.utilcode.util.ActivityUtils
import com.dalvatra.voyage.VoyageConstants
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.identity.SignInCredential
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.dalvatra.lib.api.ICallback
import com.dalvatra.lib.api.IResultCallback
import com.dalvatra.lib.authentication.facebook.MetaAuthenticationClient
import com.dalvatra.lib.authentication.facebook.MetaCode
import com.dalvatra.lib.authentication.google.GoogleClient
import com.dalvatra.lib.authentication.google.GoogleCode
import com.dalvatra.lib.authentication.google.GoogleOneKeyClient
import com.dalvatra.lib.authentication.line.LineAuthenticationClient
import com.dalvatra.lib.authentication.line.LineCode
import com.dalvatra.lib.log.ILogger
import com.dalvatra.lib.net.request.RequestParams
import com.dalvatra.voyage.business.OperationEventBusiness.reportEvent
import com.dalvatra.voyage.business.OperationEventBusiness.uploadArgument
import com.dalvatra.voyage.enums.AppsFlyerEvent
import com.dalvatra.voyage.enums.BusinessCode
import com.dalvatra.voyage.enums.LoginEventExtra
import com.dalvatra.voyage.enums.LoginModeEventExtra
import com.dalvatra.voyage.enums.LoginType
import com.dalvatra.voyage.enums.SDKStatus
import com.dalvatra.voyage.enums.SdkEvent
import com.dalvatra.voyage.extend.createCommonParams
import com.dalvatra.voyage.extend.dispatchCallback
import com.dalvatra.voyage.extend.dispatchCallbackWithCode
import com.dalvatra.voyage.extend.findByCode
import com.dalvatra.voyage.extend.isSuccessCode
import com.dalvatra.voyage.model.LoginRes
import com.dalvatra.voyage.model.response.Response
import com.dalvatra.voyage.net.HttpHolder
import com.dalvatra.voyage.net.IResponse
import com.dalvatra.voyage.net.LoginResponse
import com.dalvatra.voyage.net.WebUrl
import com.dalvatra.voyage.utils.IRuntimeConfig
import com.dalvatra.voyage.utils.ParamsUtils
import com.dalvatra.voyage.utils.UniqueIdFileManager

/**
 * A singleton with no fields of its own; all session state it reads and writes lives in
 * IRuntimeConfig.require(), so every call depends on that config being installed.
 */
object LoginBusiness : BaseBusiness() {


    /**
     * Signs out of the platform client first, then reports LOGIN_FAILED. For GUEST the sign-out is
     * a no-op, because logoutPlatform has no GUEST branch. When isContinueLogin is true, the event
     * extra is CONTINUE_LOGIN whatever accountType is.
     */
    fun handleLoginFailure(
        code: Int,
        message: String,
        accountType: LoginType,
        cancelClosing: Boolean,
        isContinueLogin: Boolean,
    ) {
        logoutPlatform(accountType)
        reportLoginFailed(
            code,
            message,
            if (isContinueLogin) LoginEventExtra.CONTINUE_LOGIN else LoginEventExtra.parse(accountType),
            cancelClosing
        )
    }

    // 登录失败
    private fun reportLoginFailed(
        errorCode: Int,
        errorMsg: String?,
        type: LoginEventExtra,
        cancelClosing: Boolean
    ) {
        // cancelClosing becomes a second extra through LoginModeEventExtra, so the failure event
        // records whether it came from a login or a bind flow.
        reportEvent(
            SdkEvent.LOGIN_FAILED, uploadArgument(
                errorCode, errorMsg, false, type.extra(),
                LoginModeEventExtra.parse(cancelClosing).extra()
            )
        )
    }

    // 绑定失败
    private fun reportBoundFailed(errorCode: Int, errorMsg: String?, type: LoginType) {
        // The failure is reported before the platform session that authorized the failed bind is
        // closed.
        reportEvent(
            SdkEvent.BOUND_FAILED, uploadArgument(
                errorCode, errorMsg, false, LoginEventExtra.parse(type).extra()
            )
        )
        logoutPlatform(type)
    }

    // 绑定成功
    private fun reportBoundSuccess(type: LoginType) {
        // On a successful bind the account type switches to the bound platform, and a fresh
        // uniqueId is generated and flushed to file. Later guest checks and logins then send a
        // different id from the one just bound. The !! holds because the value was assigned on the
        // line before.
        IRuntimeConfig.require().accountType = type.typeCode
        IRuntimeConfig.require().uniqueId = ParamsUtils.createNewUniqueId()
        UniqueIdFileManager.flushUniqueId(IRuntimeConfig.require().uniqueId!!)
        reportEvent(
            SdkEvent.BOUND_SUCCESS,
            uploadArgument(
                BusinessCode.SUCCESS.code, null, false, LoginEventExtra.parse(type).extra()
            )
        )
    }

    // 第三方授权成功
    private fun reportThirdAuthorSuccess(cancelClosing: Boolean, type: LoginType) {
        // cancelClosing true means the login flow and false means the bind flow; for example, a
        // Google bind (false) reports THIRD_BOUND_AUTHOR_SUCCESS.
        val event = if (cancelClosing) SdkEvent.THIRD_LOGIN_AUTHOR_SUCCESS else SdkEvent.THIRD_BOUND_AUTHOR_SUCCESS
        reportEvent(
            event,
            uploadArgument(
                BusinessCode.SUCCESS.code, null, false, LoginEventExtra.parse(type).extra()
            )
        )
    }

    // 第三方授权失败
    private fun reportThirdAuthorFailed(cancelClosing: Boolean, type: LoginType, errorCode: Int, errorMsg: String?) {
        // Same login/bind split as the success report, but it carries the platform's own error
        // code and message.
        val event = if (cancelClosing) SdkEvent.THIRD_LOGIN_AUTHOR_FAILED else SdkEvent.THIRD_BOUND_AUTHOR_FAILED
        reportEvent(
            event,
            uploadArgument(
                errorCode, errorMsg, false, LoginEventExtra.parse(type).extra()
            )
        )
    }

    // 退出登录
    private fun logoutPlatform(type: LoginType) {
        // Sign-out is fire-and-forget: the callback only logs, and its result never reaches any
        // caller of this class.
        val logoutCallback: ICallback<Unit> = object : ICallback<Unit> {
            override fun onCallback(code: Int, message: String, result: Unit?) {
                ILogger.getLogger(VoyageConstants.TAG).info("account type: $type logout, result: $code")
            }

        }
        val activity = ActivityUtils.getTopActivity()
        // Only the three third-party types have a client to sign out of; GUEST and any other type
        // fall to the empty branch.
        when (type) {
            LoginType.FACEBOOK ->MetaAuthenticationClient.logout(
                activity,
                 IRuntimeConfig.require().systemConfig.facebookConfig?.clientId,
                 IRuntimeConfig.require().systemConfig.facebookConfig?.clientToken,
                logoutCallback
            )

            LoginType.GOOGLE -> GoogleClient.signOut(
                activity,
                IRuntimeConfig.require().systemConfig.googleConfig?.clientId, logoutCallback
            )

            LoginType.LINE -> LineAuthenticationClient.signOut(
                activity,
                IRuntimeConfig.require().systemConfig.lineConfig?.channelId, logoutCallback
            )

            else -> {}
        }
    }

    /**
     *  访客检查
     *  */
    private fun <T> checkGuest(callback: ICallback<T>) {
        // Asks the server about the current uniqueId. Whatever the answer, a successful check
        // always continues into loginGuest with the same callback.
        HttpHolder.getInstance().httpApi().request(
            WebUrl.SECURITY_GUEST_CHECK,
            RequestParams().putParams("uniqueId", IRuntimeConfig.require().uniqueId),
            object : IResponse<Boolean?>() {
                override fun onResponse(
                    errorCode: Int,
                    message: String,
                    response: Response<Boolean?>?
                ) {
                    // A success code requires a non-null Boolean result. When it is false, the
                    // uniqueId is replaced and persisted before loginGuest reads it, so the guest
                    // login sends the new id.
                    if (isSuccessCode(errorCode)) {
                        val res = response!!.result!!
                         if (!res) {
                            IRuntimeConfig.require().uniqueId =
                                ParamsUtils.createNewUniqueId()
                             UniqueIdFileManager.flushUniqueId(
                                IRuntimeConfig.require().uniqueId!!
                            )
                        }

                        loginGuest(callback)
                    } else {
                        // On check failure no guest login is attempted. The failure is reported as
                        // a GUEST login failure, and the server code and message go to the caller.
                        handleLoginFailure(
                            errorCode,
                            message,
                            LoginType.GUEST,
                            false,
                            false
                        )
                        callback.dispatchCallback(errorCode, message, response,)

                    }
                }
            }
        )
    }

     // facebook登录
    private fun <T> loginFacebook(accessToken: String, callback: ICallback<T>) {
        // cancelClosing is sent as false in the request body, whatever flag the caller of
        // signInFacebook passed.
        val params = createCommonParams()
        params.putParams("token", accessToken).putParams("cancelClosing", false)
        HttpHolder.getInstance().httpApi().request(
            WebUrl.FACEBOOK_LOGIN,
            params,
            object : LoginResponse(LoginType.FACEBOOK) {
                override fun onLoginResult(
                    errorCode: Int,
                    message: String,
                    response: Response<LoginRes?>?,
                    cancelClosing: Boolean
                ) {
                    callback.dispatchCallback(errorCode, message, response,)
                }
            })
    }

    // 游客登陆
    private fun <T> loginGuest(callback: ICallback<T>) {
        // Sends the uniqueId that prepareGuestLogin and checkGuest have just settled in
        // IRuntimeConfig.
        HttpHolder.getInstance().httpApi().request(
            WebUrl.SECURITY_GUEST_LOGIN,
            createCommonParams().putParams("uniqueId",IRuntimeConfig.require().uniqueId),
            object : LoginResponse(LoginType.GUEST) {
                override fun onLoginResult(
                    errorCode: Int,
                    message: String,
                    response: Response<LoginRes?>?,
                    cancelClosing: Boolean
                ) {
                    // Guest logins emit their own success or failure event before the callback
                    // fires.
                    if (isSuccessCode(errorCode)) {
                        reportEvent(SdkEvent.GUEST_LOGIN_SUCCESS)
                    } else {
                        reportEvent(SdkEvent.GUEST_LOGIN_FAILED)
                    }
                    callback.dispatchCallback(errorCode, message, response,)
                }

            })
    }

    // google登录
    private fun <T> loginGoogle(idToken: String, callback: ICallback<T>) {
        HttpHolder.getInstance().httpApi().request(
            WebUrl.GOOGLE_LOGIN,
            createCommonParams().putParams("token", idToken).putParams("cancelClosing", false),
            object : LoginResponse(LoginType.GOOGLE) {
                override fun onLoginResult(
                    errorCode: Int,
                    message: String,
                    response: Response<LoginRes?>?,
                    cancelClosing: Boolean
                ) {
                    callback.dispatchCallback(errorCode, message, response,)
                }
            }
        )
    }

    // 服务端登出
    private fun logoutServer(callback: ICallback<String>) {
        // The logout request carries no parameters; the server's String result is forwarded
        // unchanged.
        HttpHolder.getInstance().httpApi()
            .request(WebUrl.SECURITY_LOGOUT, null, object : IResponse<String?>() {
                override fun onResponse(
                    errorCode: Int,
                    message: String,
                    response: Response<String?>?
                ) {
                    callback.dispatchCallback(errorCode, message, response,)
                }

            })
    }



    // LINE  绑定
    private fun <T> bindLineToken(token: String, callback: ICallback<T>) {
        // Binds the LINE token to the current guest by sending the token together with uniqueId;
        // the server answers with a Boolean.
        HttpHolder.getInstance().httpApi().request(
            WebUrl.SECURITY_GUEST_BOUND_LINE,
            createCommonParams().putParams(
                "token",
                token
            ).putParams("uniqueId", IRuntimeConfig.require().uniqueId),
            object : IResponse<Boolean?>() {
                override fun onResponse(
                    errorCode: Int,
                    message: String,
                    response: Response<Boolean?>?
                ) {
                    // State and events are updated before the caller hears the result. Success
                    // replaces uniqueId through reportBoundSuccess, and failure reports
                    // BOUND_FAILED and signs out of LINE.
                    if (isSuccessCode(errorCode)) {
                        reportBoundSuccess(LoginType.LINE)
                    } else {
                        reportBoundFailed(errorCode, message, LoginType.LINE)
                    }
                    callback.dispatchCallback(errorCode, message, response,)
                }
            }
        )
    }

    // google 绑定
    private fun <T> bindGoogleToken(token: String, callback: ICallback<T>) {
        // Same bind sequence as LINE, against the Google bind endpoint with the Google ID token.
        HttpHolder.getInstance().httpApi().request(
            WebUrl.SECURITY_GUEST_BOUND_GOOGLE,
            createCommonParams().putParams("token", token)
                .putParams("uniqueId", IRuntimeConfig.require().uniqueId),
            object : IResponse<Boolean?>() {
                override fun onResponse(
                    errorCode: Int,
                    message: String,
                    response: Response<Boolean?>?
                ) {
                    // On success this replaces uniqueId and sets accountType to GOOGLE; on failure
                    // it signs out of Google. Both happen before the callback.
                    if (isSuccessCode(errorCode)) {
                        reportBoundSuccess(LoginType.GOOGLE)
                    } else {
                        reportBoundFailed(errorCode, message, LoginType.GOOGLE)
                    }
                    callback.dispatchCallback(errorCode, message, response,)
                }
            })
    }

    // FCBK 发起绑定
    private fun <T> bindFacebookToken(token: String, callback: ICallback<T>) {
        // Same bind sequence, with the Facebook access token.
        HttpHolder.getInstance().httpApi().request(
            WebUrl.SECURITY_GUEST_BOUND_FACEBOOK,
            createCommonParams().putParams(
                "token",
                token
            ).putParams("uniqueId", IRuntimeConfig.require().uniqueId),
            object : IResponse<Boolean?>() {
                override fun onResponse(
                    errorCode: Int,
                    message: String,
                    response: Response<Boolean?>?
                ) {
                    if (isSuccessCode(errorCode)) {
                        reportBoundSuccess(LoginType.FACEBOOK)
                    } else {
                        reportBoundFailed(errorCode, message, LoginType.FACEBOOK)
                    }
                    callback.dispatchCallback(errorCode, message, response,)
                }
            }
        )
    }

    // line 登录
    private fun <T> loginLine(token: String, callback: ICallback<T>) {
        // Server login with a LINE access token; like the Google and Facebook logins,
        // cancelClosing is sent as false.
        HttpHolder.getInstance().httpApi().request(
            WebUrl.LINE_LOGIN,
            createCommonParams().putParams("token", token)
                .putParams("cancelClosing", false),
            object : LoginResponse(LoginType.LINE) {
                override fun onLoginResult(
                    errorCode: Int,
                    message: String,
                    response: Response<LoginRes?>?,
                    cancelClosing: Boolean
                ) {
                    callback.dispatchCallback(errorCode, message, response,)
                }
            }
        )
    }

    // 登出时注销
    fun logout() {
        // Local logout only: no server request is made here, and the SDK drops back to INITIALIZED
        // so a new login can begin.
        IRuntimeConfig.require().sdkStatus = SDKStatus.INITIALIZED
        HttpHolder.getInstance().headerInterceptor.removeToken()
        // 登出
        OperationEventBusiness.logout()
        AntiAddictionBusiness.stop()
        // The platform to sign out of is taken from accountType, which was recorded at the last
        // successful login or bind.
        logoutPlatform(findByCode(IRuntimeConfig.require().accountType))
    }

    // 注销登陆
    fun logoutFromServer(callback: ICallback<String>) =
        logoutServer(callback)



    // 注销登陆并回调
    fun logoutAndNotify(callback: ICallback<Unit>) {
        // SUCCESS is dispatched right after the local logout, without waiting for the platform
        // sign-out, whose result is only logged.
        logout()
        callback.dispatchCallbackWithCode(BusinessCode.SUCCESS)
    }

    // 自动登录
    fun autoLogin(callback: IResultCallback<LoginRes>) {
        val cachedToken = IRuntimeConfig.require().token
        // With no cached token the server is never contacted, and the caller gets
        // LOGIN_FAILED_EMPTY_TOKEN.
        if (cachedToken.isEmpty()) {
            callback.dispatchCallback(BusinessCode.LOGIN_FAILED_EMPTY_TOKEN)
            return
        }
        // The token goes into the header interceptor before the request so that the login request
        // itself carries it.
        HttpHolder.getInstance().headerInterceptor.addToken(cachedToken)
        val params = createCommonParams().putParams("cancelClosing",false)
        HttpHolder.getInstance().httpApi().request(
            WebUrl.SECURITY_LOGIN,
            params,
            object : LoginResponse(true) {
                override fun onLoginResult(
                    errorCode: Int,
                    message: String,
                    response: Response<LoginRes?>?,
                    cancelClosing: Boolean
                ) {
                    ILogger.getLogger(VoyageConstants.TAG).debug("auto login code: $errorCode, message: $message")
                    // On failure only the header token is removed; IRuntimeConfig.token is not
                    // cleared here.
                    if (!isSuccessCode(errorCode)) {
                        HttpHolder.getInstance().headerInterceptor.removeToken()
                    }
                    callback.dispatchCallback(errorCode, message, response,)
                }
            })
    }

    // Facebook  登录
    fun <T> signInFacebook(
        context: Context,
        cancelClosing: Boolean,
        applicationID: String, clientToken: String, callback: ICallback<T>,
    ) {
        // The Facebook client handles authorization; this callback then routes the access token to
        // the server.
        MetaAuthenticationClient.login(
            context,
            applicationID,
            clientToken,
           object  : ICallback<LoginResult>{
               override fun onCallback(
                   code: Int,
                   message: String,
                   result: LoginResult?
               ) {
                   // Both SUCCESS and ALREADY_LOGIN count as authorized, and both need a non-null
                   // LoginResult. cancelClosing then chooses server login (true) or binding to the
                   // current guest (false).
                   if (code == MetaCode.SUCCESS.code() || code == MetaCode.ALREADY_LOGIN.code()) {
                       reportThirdAuthorSuccess(cancelClosing, LoginType.FACEBOOK)
                       if (cancelClosing) {
                           loginFacebook(result!!.accessToken.token, callback)
                       } else {
                           bindFacebookToken(result!!.accessToken.token, callback)
                       }
                   } else {
                       reportThirdAuthorFailed(cancelClosing, LoginType.FACEBOOK, code, message)
                       // On authorization failure the raw Facebook client code and message go to
                       // the caller, and no server request is made.
                       callback.dispatchCallback(code, message,)
                   }
               }

           })

    }

    // 谷歌登录
    fun <T> signInGoogle(
        context: Context,
        cancelClosing: Boolean,
        serverClientId: String, callback: ICallback<T>,
    ) {
         GoogleClient.sign(
            context,
            serverClientId,
            object : ICallback<GoogleSignInAccount> {
                override fun onCallback(
                    code: Int,
                    message: String,
                    result: GoogleSignInAccount?
                ) {
                    // Only LOGIN_BY_ID counts as authorized, and it needs an account with a
                    // non-null idToken. Every other code is treated as a failure.
                    if (code == GoogleCode.LOGIN_BY_ID.code()) {
                        reportThirdAuthorSuccess(cancelClosing, LoginType.GOOGLE)
                        if (cancelClosing) {
                            loginGoogle(result!!.idToken!!, callback)
                        } else {
                            bindGoogleToken(result!!.idToken!!, callback)
                        }
                    } else {
                        reportThirdAuthorFailed(cancelClosing, LoginType.GOOGLE, code, message)
                        callback.dispatchCallback(code, message,)
                    }
                }
            }
        )
    }



    // 谷歌一键登录    GoogleOneKeyClient
    fun <T> signInGoogleOneKey(
        context:Context,
        cancelClosing: Boolean,
        serverClientId: String, callback: ICallback<T>,
    ) {
        GoogleOneKeyClient.sign(
            context,
            serverClientId,
            object : ICallback<SignInCredential> {
                override fun onCallback(
                    code: Int,
                    message: String,
                    result: SignInCredential?
                ) {
                    // LOGIN_BY_ID carries a googleIdToken that is routed to login or bind just as
                    // in signInGoogle.
                    if (code == GoogleCode.LOGIN_BY_ID.code()) {
                        reportThirdAuthorSuccess(cancelClosing, LoginType.GOOGLE)
                        if (cancelClosing) {
                            loginGoogle(result!!.googleIdToken!!, callback)
                        } else {
                            bindGoogleToken(result!!.googleIdToken!!, callback)
                        }
                    } else if (code == GoogleCode.LOGIN_BY_PASSWORD.code()) {
                        // A saved-password credential is still reported as authorization success,
                        // but the server is never contacted and the caller gets
                        // UNSUPPORT_GOOGLE_PASSWORD.
                        reportThirdAuthorSuccess(cancelClosing, LoginType.GOOGLE)
                        // 不支持密码登录
                        callback.dispatchCallback(BusinessCode.UNSUPPORT_GOOGLE_PASSWORD)
                    } else {
                        // Any other one-tap code is reported as an authorization failure and
                        // passed through unchanged.
                        reportThirdAuthorFailed(cancelClosing, LoginType.GOOGLE, code, message)
                        callback.dispatchCallback(code, message)
                    }
                }
            }
        )
    }

    // LINE登录
    fun <T> signInLine(
        context: Context,
        cancelClosing: Boolean,
        channelId: String,
        callback: ICallback<T>,
    ) {
         LineAuthenticationClient.signIn(
            context,
            channelId,
            object : ICallback<com.linecorp.linesdk.auth.LineLoginResult> {
                override fun onCallback(
                    code: Int,
                    message: String,
                    result: com.linecorp.linesdk.auth.LineLoginResult?
                ) {
                    // On success the LINE credential's access token string is what the server
                    // receives, for login or bind.
                    if (code == LineCode.SUCCESS.code()) {
                        reportThirdAuthorSuccess(cancelClosing, LoginType.LINE)
                        if (cancelClosing) {
                            loginLine(result!!.lineCredential!!.accessToken.tokenString, callback)
                        } else {
                            bindLineToken(result!!.lineCredential!!.accessToken.tokenString, callback)
                        }
                    } else {
                        // LINE failure codes go to the caller unchanged after the authorization
                        // failure is reported.
                        reportThirdAuthorFailed(cancelClosing, LoginType.LINE, code, message)
                        callback.dispatchCallback(code, message)
                    }
                }
            }
        )
    }

    // 继续登录
    fun continueLogin(traceId: String, callback: IResultCallback<LoginRes>) {
        // Uses bare RequestParams without the common parameters, with traceType fixed at "0".
        HttpHolder.getInstance().httpApi().request(
            WebUrl.CONTINUE_LOGIN,
            RequestParams().putParams("traceId", traceId).putParams("traceType", "0"),
            object : IResponse<LoginRes?>() {
                override fun onResponse(
                     errorCode: Int,
                    message: String,
                    response: Response<LoginRes?>?
                )  {
                    val isSuccess: Boolean = isSuccessCode(errorCode)
                    if (isSuccess) {
                        // A success code requires a non-null LoginRes. The account type comes from
                        // the response's loginType, not from the stored accountType, and the flow
                        // is recorded as a continued login with cancelClosing false.
                        val loginRes = response!!.result!!
                        onLoginSuccess(loginRes, findByCode(loginRes.loginType), false, true)
                    } else {
                        // Failure signs out of the platform last recorded; none is recorded
                        // (-1) on an install where no login has succeeded yet.
                        val type = LoginType.values().firstOrNull { it.typeCode == IRuntimeConfig.require().accountType }
                        // handleLoginFailure would sign out of that platform; without a recorded
                        // type, only the failure event is sent.
                        if (type != null) {
                            handleLoginFailure(errorCode, message, type, false, true)
                        } else {
                            reportLoginFailed(errorCode, message, LoginEventExtra.CONTINUE_LOGIN, false)
                        }
                    }
                    // The callback fires after session state or failure events have been handled,
                    // so the caller sees the updated IRuntimeConfig.
                    callback.dispatchCallback(errorCode, message, response,)
                }
            })
    }

    /**
     * The order matters. The token is installed and loginRes is stored before reportLoginSuccess,
     * which throws if loginRes is null. sdkStatus becomes LOGINED and accountType is recorded so
     * that logout later signs out of the right platform.
     */
    fun onLoginSuccess(
        loginRes: LoginRes,
        accountType: LoginType,
        cancelClosing: Boolean,
        isContinueLogin: Boolean,
    ) {
        HttpHolder.getInstance().headerInterceptor.addToken(loginRes.token)
        IRuntimeConfig.require().loginRes = loginRes
        IRuntimeConfig.require().sdkStatus = SDKStatus.LOGINED
        IRuntimeConfig.require().accountType = accountType.typeCode
        // the heartbeat goes out with this account's token and openId
        AntiAddictionBusiness.start()
        // A continued login is always tagged CONTINUE_LOGIN instead of its platform extra.
        val extra = if (isContinueLogin) LoginEventExtra.CONTINUE_LOGIN else LoginEventExtra.parse(accountType)
        // 登录
        reportLoginSuccess(loginRes.register, extra, cancelClosing)
    }

    // 上报登录/注册成功
    private fun reportLoginSuccess(register: Boolean, type: LoginEventExtra, cancelClosing: Boolean) {
        // This is a precondition, not a recoverable case: calling it before loginRes is stored
        // throws IllegalStateException.
        if (null == IRuntimeConfig.require().loginRes) throw IllegalStateException("report login success event but login model is null")
        // A new registration replaces LOGIN_SUCCESS with REGISTER_SUCCESS in the SDK event.
        val event = if (register) SdkEvent.REGISTER_SUCCESS else SdkEvent.LOGIN_SUCCESS
        reportEvent(
            event, uploadArgument(
                BusinessCode.SUCCESS.code, null, false, type.extra(),
                LoginModeEventExtra.parse(cancelClosing).extra()
            )
        )
        // The AppsFlyer LOGIN event is always sent, and REGISTER_NEW is added on registration;
        // both carry the openId read from IRuntimeConfig.
        AppsflyerEventBusiness.logEvent(AppsFlyerEvent.LOGIN, mutableMapOf("af_openid" to IRuntimeConfig.require().openId))

        if(register){
            AppsflyerEventBusiness.logEvent(AppsFlyerEvent.REGISTER_NEW,mutableMapOf("af_openid" to IRuntimeConfig.require().openId))
        }
    }

    // 预登录
    fun  <T> prepareGuestLogin(cancelClosing: Boolean, callback: ICallback<T>) {
         // Three paths lead to checkGuest. If uniqueId is empty and cancelClosing is true, the id
         // is read from file asynchronously. If it is empty and cancelClosing is false, a new id
         // is generated in memory. If it is set, cancelClosing is true and no external document is
         // selected, the id is written to file first.
         if (IRuntimeConfig.require().uniqueId.isNullOrEmpty()) {
            if (cancelClosing) {
                // The stored id is read asynchronously, so checkGuest runs from inside this
                // callback.
                UniqueIdFileManager.getUniqueId(object : ICallback<String> {
                    override fun onCallback(code: Int, message: String, result: String?) {
                        ILogger.getLogger(VoyageConstants.TAG).info("first init unique id, code: $code, result: $result")
                        // A success code requires a non-null id string.
                        if (isSuccessCode(code)) {
                            IRuntimeConfig.require().uniqueId = result!!
                        } else if (code == BusinessCode.WINDOW_WAS_CLOSED.code){
                            callback.dispatchCallback(code, message)
                            return
                        } else {
                            // Any other read failure falls back to IRuntimeConfig.uuid as the
                            // unique id.
                            IRuntimeConfig.require().uniqueId = IRuntimeConfig.require().uuid
                         }
                        checkGuest(callback)
                    }

                })
                // Return here so that checkGuest runs only once, from the file callback.
                return
            } else {
                // The generated id is kept in memory only on this path; it is not flushed to file
                // here.
                IRuntimeConfig.require().uniqueId = ParamsUtils.createNewUniqueId()
             }
        } else if (cancelClosing && !IRuntimeConfig.require().externalDocumentSelected) {
            // The existing id is written to file, and checkGuest runs whatever code the write
            // reports.
            UniqueIdFileManager.setUniqueId(IRuntimeConfig.require().uniqueId!!, object : ICallback<Unit>{
                override fun onCallback(code: Int, message: String, result: Unit?) {
                    checkGuest(callback)
                }
            })
            return
        }
        // Reached when a new id was generated in memory, or when uniqueId already exists and needs
        // no file write.
        checkGuest(callback)

    }



}
