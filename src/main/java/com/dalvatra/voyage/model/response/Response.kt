/*
 * Wraps a nullable result of type T with a code, message and optional traceId, and returns the
 * code and message through IResult.
 */
package com.dalvatra.voyage.model.response

import com.dalvatra.lib.api.model.IResult

class Response<T>(var code: Int, var message: String, var traceId:String?,override var result: T?) : IResult<T> {
    /**
     * Passes a null result to the three-argument constructor, which then sets traceId to null.
     */
    constructor() : this(-1, "",null)
    constructor(code: Int, message: String, result: T?) : this(code, message, null, result)

    override fun code() = code
    override fun message() = message
}
