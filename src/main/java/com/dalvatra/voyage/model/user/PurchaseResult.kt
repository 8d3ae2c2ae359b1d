/*
 * Couples a purchase record with a flag for whether the purchase succeeded.
 */
package com.dalvatra.voyage.model.user

import com.dalvatra.voyage.model.PurchaseCPRecord

data class PurchaseResult(
    var cpRecord: PurchaseCPRecord,
    var result: Boolean
)
