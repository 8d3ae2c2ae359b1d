/*
 * Maps each product type to the product type string Google Play Billing expects; both methods
 * return the same values.
 */
package com.dalvatra.lib.purchase.google

enum class GoogleProductType {
    CONSUME, SUBSCRIBE;

    fun translate(): String {
        return when (this) {
            CONSUME -> "inapp"
            SUBSCRIBE -> "subs"
        }
    }

    fun translateToSkuType(): String {
        return when (this) {
            CONSUME -> "inapp"
            SUBSCRIBE -> "subs"
        }
    }
}
