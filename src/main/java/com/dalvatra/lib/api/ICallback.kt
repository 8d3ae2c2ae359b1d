package com.dalvatra.lib.api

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
