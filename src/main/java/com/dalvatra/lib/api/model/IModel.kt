package com.dalvatra.lib.api.model

import java.io.Serializable

/**
 * 数据模型标记接口，模型以 ObjectOutputStream 持久化，故须可序列化
 */
interface IModel : Serializable
