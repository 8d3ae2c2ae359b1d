/*
 * Serializable contract for objects that expose one readable and writable event value of type T.
 */
package com.dalvatra.lib.api

import java.io.Serializable

/**
 * 标准事件接口
 */
interface IEvent<T> : Serializable {
    var event: T
}
