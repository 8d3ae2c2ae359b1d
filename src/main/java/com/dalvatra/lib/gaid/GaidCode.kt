/*
 * Result codes for the advertising ID lookup, each with a localized message read from app
 * resources.
 */
package com.dalvatra.lib.gaid

import com.blankj.utilcode.util.Utils
import com.dalvatra.lib.api.model.IBusinessCode

enum class GaidCode(private val code: Int, private val strRes: Int) : IBusinessCode {
    SUCCESS(0, R.string.gaid_code_success),
    FAILED(-101, R.string.gaid_code_failed);

    override fun code() = code

    override fun message(): String {
        // A non-positive resource id yields an empty message without a resource lookup.
        return if (strRes <= 0) {
            ""
        } else {
            Utils.getApp().getString(strRes)
        }
    }
}
