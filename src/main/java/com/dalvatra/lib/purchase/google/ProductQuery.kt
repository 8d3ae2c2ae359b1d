package com.dalvatra.lib.purchase.google

/**
 * 商品查询
 *
 * If the query is successful, one of the following callbacks is notified:
 * - [com.dalvatra.lib.api.ICallback.onCallback] returns [ProductQueryResult],
 * containing the a [ProductDetails] instance which represents the product details,
 * as well as blank of any errors that occurred during the request
 * - [com.dalvatra.lib.api.ICallback.onCallback] returns [GoogleBillingCode],
 * indicating the exact error that happened
 */
data class ProductQuery(val productId: String, val productType: GoogleProductType)
