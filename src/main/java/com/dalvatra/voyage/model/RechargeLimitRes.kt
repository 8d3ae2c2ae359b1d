/*
 * Carries a recharge-limit check result; the dialog title and toast text may be null.
 */
package com.dalvatra.voyage.model

import com.dalvatra.lib.api.model.IModel

data class RechargeLimitRes (
        // 充值限额开关
        val limitSwitch: Int,
        // 充值是否允许
        val pass: Boolean,
        // 弹框标题
        val title: String?,
        // 弹框内容
        val toast: String?
): IModel
