/*
 * Holds a localized price as currency code, formatted text and micro-unit amount, each nullable.
 */
package com.dalvatra.voyage.model.user

data class ProductLocalizeConfig(
    val priceCurrencyCode: String? = "",
    val formattedPrice: String? = "",
    val priceAmountMicros: Long? = 0
)
