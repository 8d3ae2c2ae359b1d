package com.dalvatra.lib.api

import com.dalvatra.lib.api.model.IBusinessCode

/**
 * Generic result callback that takes a business code, a message and an optional result.
 */
fun interface ICallback<T> {
    /**
     * 回调
     * @param apiCode 业务码
     * @param message 提示消息
     * @param result 返回结果
     */
    fun onCallback(
        apiCode: Int,
        message: String,
        result: T?,
    )

}

/**
 * Shortcut that takes the code and message from an IBusinessCode.
 */
fun <T> ICallback<T>.onCallback(businessCode: IBusinessCode, result: T? = null) {
    onCallback(businessCode.code(), businessCode.message(), result)
}

/**
 * The call without a result.
 */
fun <T> ICallback<T>.onCallback(apiCode: Int, message: String) {
    onCallback(apiCode, message, null)
}

/**
 * The same shortcut as a plain function, for a callback that may be absent.
 */
@JvmName("callbackWith")
fun <T> onCallback(callback: ICallback<T>?, businessCode: IBusinessCode, result: T? = null) {
    callback?.onCallback(businessCode, result)
}
