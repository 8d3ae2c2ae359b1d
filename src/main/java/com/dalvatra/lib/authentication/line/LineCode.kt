/*
 * Result codes of LINE sign-in and sign-out. Each code is paired with a string resource that
 * message() looks up in the app's resources at the moment it is called.
 */
package com.dalvatra.lib.authentication.line

import androidx.annotation.StringRes
import com.blankj.utilcode.util.Utils
import com.dalvatra.lib.api.model.IBusinessCode

enum class LineCode(private val code: Int, @StringRes private val strRes: Int) : IBusinessCode {

    SUCCESS(0, R.string.line_code_success),

    NOT_LOGIN(-100, R.string.line_code_not_login),

    CANCEL_LOGIN(-101, R.string.line_code_cancel_login),

    LOGIN_ERROR(-102, R.string.line_code_login_error);

    override fun code(): Int {
        return code
    }

    override fun message(): String {
        // A resource id of zero or less gives an empty message instead of a lookup.
        if (strRes <= 0) {
            return ""
        }
        return Utils.getApp().getString(strRes)
    }
}
