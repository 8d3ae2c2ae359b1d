/*
 * Packs a product id, product type and order number into one Ω-separated string, and parses that
 * string back.
 */
package com.dalvatra.voyage.model

import com.dalvatra.lib.log.ILogger
import com.dalvatra.voyage.VoyageConstants

data class PurchaseCPRecord(
    var productId: String,
    var productType: Int,
    var cpOrderNo: String
){
    companion object {
        /**
         * Fewer than three parts logs a warning and returns null, and parts after the third are
         * dropped; "gem01Ω2ΩA17" gives gem01, 2, A17.
         */
        fun parse(str: String): PurchaseCPRecord?{
            val split = str.split("Ω");
            if(split.size < 3) {
                ILogger.getLogger(VoyageConstants.TAG).warn("unrecognized obfuscatedAccountId string")
                return null
            }
            return PurchaseCPRecord(
                split[0], split[1].toInt(), split[2]
            )
        }
    }

    /**
     * Overrides the data class toString so the text matches what parse reads.
     */
    override fun toString(): String {
        return "${productId}Ω${productType}Ω${cpOrderNo}"
    }

}
