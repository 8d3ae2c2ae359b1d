/*
 * Builds an order request and turns it into a signed parameter map. openId is read from
 * IRuntimeConfig.require() when the object is constructed, so the runtime config must be set up
 * first.
 */
package com.dalvatra.voyage.model.request

import com.blankj.utilcode.util.GsonUtils
import com.dalvatra.lib.api.model.IModel
import com.dalvatra.voyage.extend.encodeHmacSha1UrlEncoded
import com.dalvatra.voyage.extend.toQueryString
import com.dalvatra.voyage.utils.IRuntimeConfig
import java.util.TreeMap

/**
 * 描述：下单参数
 */
data class OrderRequest (
        /**
         * CP申请下单的订单号
         */
        var cpOrderNo: String,
        /**
         * 商品ID
         */
        var productId: String,
        /**
         * 额外参数，以JSON形式提交
         */
        var extra: Map<String,Any?>? = emptyMap()
): IModel {
    /**
     * 货币code
     */
    var currency: String? = null

    /**
     * 服务端 id
     */
    var openId: String = IRuntimeConfig.require().openId

    /**
     * 商品个数
     */
    private var productCount = 1

    /**
     * 价格
     */
    var price = 0.0

    /**
     * 充值渠道
     */
    private var purchaseChannel: Int = 2

    /**
     * body map，附带签名
     */
    fun toParamBody(): Map<String,Any>{
        // TreeMap keeps the keys sorted, so the query string that gets signed always has the same
        // key order.
        val params = TreeMap<String, Any>()
        params["price"] = price
        params["openId"] = openId
        params["cpOrderNo"] = cpOrderNo
        params["productId"] = productId
        params["productCount"] = productCount
        params["purchaseChannel"] = purchaseChannel
        currency?.let { params["currency"] = it }
        // A null extra is replaced with an empty map on the object itself, so an empty map is what
        // gets serialized to JSON.
        if (extra == null) extra = emptyMap()
        params["extra"] = GsonUtils.toJson(extra)
        // The sign is computed over every other entry and added last, so it is never part of its
        // own input.
        params["sign"] = "${params.toQueryString().encodeHmacSha1UrlEncoded()}"
        return params
    }
}
