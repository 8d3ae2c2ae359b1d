/*
 * Every parameter has a default, so Kotlin also generates a no-argument constructor for
 * ProductConfigRes.
 */
package com.dalvatra.voyage.model.response

import com.dalvatra.lib.api.model.IModel

data class ProductConfigRes(
    val productId: String = "",
    val productName: String = "",
    val productType: Int = 0,
    val thirdProductId: String = "",
    val thirdType: Int = 0
) : IModel
