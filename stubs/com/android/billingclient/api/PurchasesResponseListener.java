package com.android.billingclient.api;

import java.util.List;

/*
 * Stand-in for Google Play Billing (billing is not rebuilt here): the members the purchase library
 * calls. It answers unpaid: a billing flow ends cancelled and nothing is owned, unless a test pays
 * through PlayStore. Its products come from catalogue.json.
 */
public interface PurchasesResponseListener {

    void onQueryPurchasesResponse(BillingResult result, List<Purchase> list);
}
