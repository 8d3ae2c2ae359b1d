package com.dalvatra.lib.purchase.google;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int google_billing_already_owned = 2131886274;
        public static final int google_billing_client_ready = 2131886275;
        public static final int google_billing_order_not_purchased = 2131886276;
        public static final int google_billing_payload_length_invalid = 2131886277;
        public static final int google_billing_purchase_already_confirmed = 2131886278;
        public static final int google_billing_purchase_failed = 2131886279;
        public static final int google_billing_purchase_pending = 2131886280;
        public static final int google_billing_query_billing_empty = 2131886281;
        public static final int google_billing_query_product_failed = 2131886282;
        public static final int google_billing_same_product_in_purchase = 2131886283;
        public static final int google_billing_start_flow_failed = 2131886284;
        public static final int google_billing_success = 2131886285;
        public static final int google_billing_unavailable = 2131886286;
        public static final int google_billing_user_canceled = 2131886287;
    }
}
