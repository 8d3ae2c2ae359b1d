/*
 * Generic response envelope holding a code, a message and a typed result, defaulting to 0, null
 * and null.
 */
package com.dalvatra.jmlogdv.net.model

import com.blankj.utilcode.util.GsonUtils
import java.io.Serializable

open class ResultData<T> : Serializable {
    /**
     * 返回码
     */
    val code = 0

    /**
     * 返回消息
     */
    val message: String? = null

    /**
     * 返回结果
     */
    val result: T? = null

    /**
     * Prints the object as its Gson JSON form.
     */
    override fun toString(): String {
        return GsonUtils.toJson(this)
    }
}
