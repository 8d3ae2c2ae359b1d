/*
 * Packs an order number, currency and price into one Ω-separated string, and parses that string
 * back.
 */
package com.dalvatra.voyage.model

import com.dalvatra.lib.log.ILogger
import com.dalvatra.voyage.VoyageConstants

data class PurchaseRecord(
    var orderNo: String, var currency: String?, var price: Double
){
    companion object {
        /**
         * Fewer than three parts logs a warning and returns null; "A17ΩUSDΩ0.99" gives price 0.99.
         */
        fun parse(str: String): PurchaseRecord?{
            val split = str.split("Ω");
            if(split.size < 3) {
                ILogger.getLogger(VoyageConstants.TAG).warn("unrecognized obfuscatedProfileId string")
                return null
            }
            return PurchaseRecord(
                split[0], split[1], split[2].toDouble()
            )
        }
    }

    override fun toString(): String {
        // A null currency is written as the text null, which parse reads back as that string, not
        // as null.
        return "${orderNo}Ω${currency}Ω${price}"
    }

}
