/*
 * Result codes for the Google Play purchase flow, each pairing a numeric code with a localized
 * message. Codes are grouped by stage in blocks of hundreds, so the block shows where a failure
 * arose; for example, -300 means starting the billing flow failed.
 */
package com.dalvatra.lib.purchase.google

import com.blankj.utilcode.util.Utils
import com.dalvatra.lib.api.model.IBusinessCode

/**
 * code is internal, so code in this module can compare values directly, while outside callers use
 * code().
 */
enum class GoogleBillingCode(internal val code: Int, private val strRes: Int) :
    IBusinessCode {
    SUCCESS(0, R.string.google_billing_success),

    /*----------- Client Ready Status --------- */
    CLIENT_READY(-100, R.string.google_billing_client_ready),
    QUERY_PRODUCT_FAILED(-101, R.string.google_billing_query_product_failed),

    /*----------- Purchase Params Status --------- */
    PURCHASE_UNAVAILABLE(-200, R.string.google_billing_unavailable),

    /*----------- Start BillingFlow Status --------- */
    START_BILLING_FLOW_FAILED(-300, R.string.google_billing_start_flow_failed),

    /*----------- Billing Flow Status --------- */
    BILLING_FAILED(-400, R.string.google_billing_purchase_failed),
    BILLING_PENDING(-401, R.string.google_billing_purchase_pending),
    DEVELOP_PAYLOAD_LENGTH_INVALID(-402, R.string.google_billing_payload_length_invalid),
    ALREADY_IN_PURCHASE(-403, R.string.google_billing_same_product_in_purchase),
    BILLING_USER_CANCELED(-404,R.string.google_billing_user_canceled),
    ALREADY_OWNED(-410, R.string.google_billing_already_owned),

    /*----------- Query Billing Status --------- */
    QUERY_BILLING_EMPTY(-420, R.string.google_billing_query_billing_empty),

    /*----------- Purchase Status --------- */
    PURCHASE_NOT_PURCHASED(-430, R.string.google_billing_order_not_purchased),
    PURCHASE_ALREADY_ACKNOWLEDGED(-440, R.string.google_billing_purchase_already_confirmed);

    override fun code() = code

    override fun message(): String {
        // The string is resolved through the application context on each call, and non-positive
        // ids give an empty message.
        return if (strRes <= 0) {
            ""
        } else {
            Utils.getApp().getString(strRes)
        }
    }
}
