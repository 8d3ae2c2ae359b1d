/*
 * Pairs a product's server config with its locale-specific store pricing.
 */
package com.dalvatra.voyage.model.user

import com.dalvatra.voyage.model.response.ProductConfigRes

data class ProductDetailRes(
    val productConfigRes: ProductConfigRes,
    val productLocalizeConfig: ProductLocalizeConfig
)
