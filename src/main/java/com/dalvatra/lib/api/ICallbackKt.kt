@file:JvmName("ICallbackKt")

package com.dalvatra.lib.api

import com.dalvatra.lib.api.model.IBusinessCode

/**
 * Shortcut that takes the code and message from an IBusinessCode.
 */
fun <T> ICallback<T>.onCallback(businessCode: IBusinessCode, result: T? = null) {
    onCallback(businessCode.code(), businessCode.message(), result)
}
