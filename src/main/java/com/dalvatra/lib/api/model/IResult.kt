/*
 * API result that carries a business code, its message and an optional payload.
 */
package com.dalvatra.lib.api.model

/**
 * 一般的api返回
 *
 * @see com.dalvatra.lib.api.model.IBusinessCode
 */
interface IResult<T> : IBusinessCode, IModel {
    var result: T?
}
