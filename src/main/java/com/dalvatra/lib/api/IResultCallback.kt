package com.dalvatra.lib.api

import com.dalvatra.lib.api.model.IResult

/**
 * 返回IResult格式回调
 */
fun interface IResultCallback<T> : ICallback<IResult<T>>
