/*
 * Contract for an API result code: a numeric code plus its message text.
 */
package com.dalvatra.lib.api.model

/**
 * 一般api调用返回错误码
 *
 * @see com.dalvatra.lib.api.model.IResult
 */
interface IBusinessCode {

    fun code(): Int

    fun message(): String
}
