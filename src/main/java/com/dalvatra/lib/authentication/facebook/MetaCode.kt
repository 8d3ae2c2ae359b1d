/*
 * Result codes for Facebook login. SUCCESS is 0 and the failures run from -100 to -103, each with
 * a string resource for its message.
 */
package com.dalvatra.lib.authentication.facebook

import androidx.annotation.StringRes
import com.blankj.utilcode.util.Utils
import com.dalvatra.lib.api.model.IBusinessCode

enum class MetaCode(private val code: Int, @StringRes private val strRes: Int) : IBusinessCode {

    SUCCESS(0, R.string.meta_code_success),

    /**
     * 已经登入
     */
    ALREADY_LOGIN(-100, R.string.meta_code_already_login),

    /**
     * 未登入
     */
    NOT_LOGIN(-101, R.string.meta_code_not_login),

    /**
     * 取消登入
     */
    CANCEL_LOGIN(-102, R.string.meta_code_cancel_login),

    /**
     * 登入错误
     */
    LOGIN_ERROR(-103, R.string.meta_code_login_failed);

    override fun code(): Int {
        return code
    }

    override fun message(): String {
        // A non-positive resource ID gives an empty message. Otherwise the text is read from the
        // application's resources.
        if (strRes <= 0) {
            return ""
        }
        return Utils.getApp().getString(strRes)
    }
}
