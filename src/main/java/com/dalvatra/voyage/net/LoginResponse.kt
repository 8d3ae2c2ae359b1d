package com.dalvatra.voyage.net

import com.dalvatra.voyage.business.LoginBusiness
import com.dalvatra.voyage.enums.BusinessCode
import com.dalvatra.voyage.enums.LoginType
import com.dalvatra.voyage.extend.findByCode
import com.dalvatra.voyage.extend.isSuccessCode
import com.dalvatra.voyage.model.LoginRes
import com.dalvatra.voyage.model.response.Response
import com.dalvatra.voyage.utils.IRuntimeConfig

/**
 * 登录请求
 * @param accountType 账号类型
 * @param autoLogin 是否是自动登录
 */
abstract class LoginResponse(private val accountType: LoginType, private val autoLogin: Boolean) : IResponse<LoginRes?>() {

    /**
     * Autologin defaults to false when only the account type is given.
     */
    constructor(accountType: LoginType) : this(accountType, false)

    /**
     * The account type is read from the runtime config's stored code, so that config must be set
     * up before this is constructed.
     */
    constructor(autoLogin: Boolean) : this(findByCode(IRuntimeConfig.require().accountType), autoLogin)

    /**
     * 登录回调
     *
     * @param code 登录结果
     * @param message 提示信息
     * @param result 具体数据
     * @param isAutoLogin 是否是自动登录
     */
    abstract fun onLoginResult(code: Int, message: String, result: Response<LoginRes?>?, isAutoLogin: Boolean)

    final override fun onResponse(code: Int, message: String, result: Response<LoginRes?>?) {
        if (isSuccessCode(code)) {
            // A success code must come with a non-null result; a null body here throws instead of
            // reaching onLoginResult.
            LoginBusiness.onLoginSuccess(result?.result!!, accountType, autoLogin, false)
        } else {
            LoginBusiness.handleLoginFailure(code, message, accountType, autoLogin, false)
        }
        // Only this business code has its HTML-like tags stripped, e.g. "<b>Confirm</b>" becomes
        // "Confirm"; every other message passes through unchanged.
        val msg = if (code == BusinessCode.ACCOUNT_CANCEL_CLOSING_CONFIRM.code) message.replace("<[^>]*>".toRegex(), "") else message
        // the JSON reply is made from the response, so it carries the stripped text too
        result?.message = msg
        onLoginResult(code, msg, result, autoLogin)
    }

}
