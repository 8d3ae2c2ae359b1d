/*
 * Holds nine mutable, non-null order fields: both times are Long, and orderStatus, productCount
 * and purchaseChannel are Int.
 */
package com.dalvatra.voyage.model.response

import com.dalvatra.lib.api.model.IModel

data class OrderResponse(
    var cpOrderNo: String,
    var createTime: Long,
    var openId: String,
    var orderNo: String,
    var orderStatus: Int,
    var payTime: Long,
    var productId: String,
    var productCount: Int,
    var purchaseChannel: Int,
) : IModel
