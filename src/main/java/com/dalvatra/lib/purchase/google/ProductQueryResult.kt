package com.dalvatra.lib.purchase.google

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.SkuDetails

/**
 * 商品查询结果
 */
data class ProductQueryResult(
    /**
     * Description of a product available for sale.
     * Contains the current price obtained from [Google Play], as well as other information about the product
     */
    val productDetails: ProductDetails? = null,

    /**
     * Description of a product available for sale.
     * Contains the current price obtained from [Google Play], as well as other information about the product
     */
    val skuDetails: SkuDetails? = null
)
