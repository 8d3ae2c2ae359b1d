/*
 * Result codes for Google sign-in. SUCCESS is 0 and the rest run from -100 to -105. LoginImpl
 * reports a successful account with LOGIN_BY_ID.
 */
package com.dalvatra.lib.authentication.google

import androidx.annotation.StringRes
import com.blankj.utilcode.util.Utils
import com.dalvatra.lib.api.model.IBusinessCode

enum class GoogleCode(private val code: Int, @StringRes private val strRes: Int) : IBusinessCode {

    SUCCESS(0, R.string.google_code_success),

    /**
     * no credentials exist
     */
    NO_CREDENTIALS(-100, R.string.google_code_no_credential),

    /**
     * Prompt canceled
     */
    CANCEL_LOGIN(-101, R.string.google_code_cancel_login),

    /**
     * Prompt failed to build
     */
    CREDENTIAL_ERROR(-102, R.string.google_code_credential_error),

    /**
     * 未登入
     */
    NOT_LOGIN(-103, R.string.google_code_not_login),

    /**
     * 通过用户账号id登入
     */
    LOGIN_BY_ID(-104, R.string.google_code_login_by_id),

    /**
     * 通过账号密码登入
     */
    LOGIN_BY_PASSWORD(-105, R.string.google_code_login_by_password);

    override fun code(): Int {
        return code
    }

    override fun message(): String {
        // A non-positive resource ID gives an empty message. Otherwise the string is loaded
        // through the application context from Utils.
        if (strRes <= 0) {
            return ""
        }
        return Utils.getApp().getString(strRes)
    }
}
