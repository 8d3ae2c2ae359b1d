package com.dalvatra.lib.purchase.google

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.blankj.utilcode.util.ThreadUtils
import com.dalvatra.lib.api.ICallback
import com.dalvatra.lib.api.IJsonCallback
import com.dalvatra.lib.api.onCallback

/**
 * Facade over PurchaseBusiness. Each operation connects on demand, so callers never need to
 * connect first, but they must call release when done.
 */
class GooglePurchase {
    /**
     * Created lazily on first use and shared by every call, so one connection serves all
     * operations until release.
     */
    private val purchaseBusiness by lazy { PurchaseBusiness() }

    /**
     * Make sure to call the endConnection() client method to close connections
     * and release local resources in your app when you're done interacting with the
     * Google Play Billing Library
     */
    fun release() {
        // Calling release before any other method still creates the lazy PurchaseBusiness just to
        // release it.
        purchaseBusiness.release()
    }

    /**
     * 设置一个通用的购买结果回调
     *
     * @param callback the common callback for every product
     */
    fun setCommonPurchaseCallback(callback: ICallback<Purchase>?) {
        // Passing null is accepted and is handed through to PurchaseBusiness unchanged.
        purchaseBusiness.commonPurchaseCallback = callback
    }

    /**
     * 查询未使用的消耗性商品
     *
     * The Google Play Billing Library queries the user's past purchases by calling the
     * queryPurchases() method
     *
     * @param activity the [Activity] to start the [BillingClient], should be forever-alive until the [release] method called
     * @param callback the callback to return the purchases result
     */
    fun queryPurchase(activity: Activity, callback: ICallback<Purchase>) {
        // Every public call first waits for the client to report CLIENT_READY; any other code is
        // passed straight to the caller with its message and no result.
        purchaseBusiness.ensureBillingClientAvailable(activity) { apiCode, message, _ ->
            if (apiCode == GoogleBillingCode.CLIENT_READY.code) {
                purchaseBusiness.queryPurchase(callback)
            } else {
                callback.onCallback(apiCode, message)
            }
        }
    }

    /**
     * 消耗性商品完成消耗
     *
     * On Android, purchased items are of two types: consumable and non-consumable. Consumable
     * purchases can be purchased multiple times, but non-consumable purchases can only be bought
     * once. To support multiple implementations of consumable purchases from your app, you must use
     * the consumePurchase function. Consumption provides a developer with a mechanism for record-
     * keeping or content tracking
     *
     * @param activity the [Activity] to start the [BillingClient], should be forever-alive until the [release] method called
     * @param purchase consuming purchase
     * @param callback the callback to return the consuming result
     */
    fun consumePurchase(activity: Activity, purchase: Purchase, callback: IJsonCallback) {
        purchaseBusiness.ensureBillingClientAvailable(activity) { apiCode, message, _ ->
            if (apiCode == GoogleBillingCode.CLIENT_READY.code) {
                purchaseBusiness.consumePurchase(purchase, callback)
            } else {
                callback.onCallback(apiCode, message)
            }
        }
    }

    /**
     * Making a purchase
     *
     * Google Play Billing Library initiates payment flows by calling the Google Play
     * application. Calling the launchBillingFlow() method from the BillingClient object launches
     * this flow from your app
     *
     * @param activity the [Activity] to start the [BillingClient], should be forever-alive until the [release] method called
     * @param productDetails the [ProductDetails] of the product to buy
     * @param accountId obfuscated identifier unique to the [Google Pay] user account, to follow transaction patterns and for risk
     * assessment.  If you don't have a hashed user account ID, you can use
     * the hashed developer profile ID.
     * @param profileId obfuscated identifier unique to the developer's profile, to follow transaction patterns and for risk
     * assessment.  If you don't have a hashed user account ID, you can use
     * the hashed developer profile ID.
     * @param callback the callback to return the [Purchase]
     */
    fun purchase(
        activity: Activity,
        productDetails: ProductDetails,
        accountId: String,
        profileId: String,
        callback: ICallback<Purchase>
    ) {
        purchaseBusiness.ensureBillingClientAvailable(activity) { apiCode, message, _ ->
            if (apiCode == GoogleBillingCode.CLIENT_READY.code) {
                // The billing flow is launched from an Activity, so the call is moved to the main
                // thread; the readiness callback gives no guarantee about which thread it runs on.
                ThreadUtils.runOnUiThread {
                    purchaseBusiness.purchaseInternal(
                        activity,
                        productDetails,
                        accountId,
                        profileId,
                        callback
                    )
                }
            } else {
                callback.onCallback(apiCode, message)
            }
        }
    }

    /**
     * @param context [BillingClient] complete initialization on a non-null Context
     * @param queries description of the product query
     * @param callback the callback return product details
     */
    fun queryProductDetail(
        context: Context,
        queries: List<ProductQuery>,
        callback: ICallback<List<ProductQueryResult>>
    ) {
        // Only a Context is needed for queries, unlike purchase, which needs an Activity.
        purchaseBusiness.ensureBillingClientAvailable(context) { apiCode, message, _ ->
            if (apiCode == GoogleBillingCode.CLIENT_READY.code) {
                // The callback receives the whole result list, which may be empty; it is not
                // checked here, unlike the single-product overload.
                purchaseBusiness.queryInternal(queries, callback)
            } else {
                callback.onCallback(apiCode, message)
            }
        }
    }

    /**
     * @param context [BillingClient] complete initialization on a non-null Context
     * @param productId product id
     * @param productType product type
     * @param callback the callback return product details
     */
    fun queryProductDetail(
        context: Context,
        productId: String,
        productType: GoogleProductType,
        callback: ICallback<ProductQueryResult>
    ) {
        // Wraps the list query for a single product and unwraps the first result.
        purchaseBusiness.ensureBillingClientAvailable(context) { apiCode, message, _ ->
            if (apiCode == GoogleBillingCode.CLIENT_READY.code) {
                purchaseBusiness.queryInternal(
                    listOf(ProductQuery(productId, productType))
                ) { apiCode1: Int, message1: String, result: List<ProductQueryResult>? ->
                    if (apiCode1 == GoogleBillingCode.SUCCESS.code && !result.isNullOrEmpty()) {
                        // Only one ProductQuery is sent, so only the first result is taken; any
                        // extra entries would be dropped silently.
                        callback.onCallback(apiCode1, message1, result[0])
                    } else {
                        // Any non-success code and an empty or null result are both collapsed into
                        // QUERY_PRODUCT_FAILED, so the caller loses the original code but still
                        // gets the original message.
                        callback.onCallback(GoogleBillingCode.QUERY_PRODUCT_FAILED.code, message1)
                    }
                }
            } else {
                callback.onCallback(apiCode, message)
            }
        }
    }

    /**
     * Google Play Billing Library initiates payment flows by calling the Google Play
     * application. That application launch should come from an activity in your app. Calling the
     * launchBillingFlow() method from the BillingClient object launches this flow from your app
     *
     * @param activity the [Activity] to start the [BillingClient], should be forever-alive until the [release] method called
     * @param skuDetails the [SkuDetails] returned by [querySkuDetail] method
     * @param accountId obfuscated identifier unique to the [Google Pay] user account, to follow transaction patterns and for risk
     * assessment.  If you don't have a hashed user account ID, you can use
     * the hashed developer profile ID.
     * @param profileId obfuscated identifier unique to the developer's profile, to follow transaction patterns and for risk
     * assessment.  If you don't have a hashed user account ID, you can use
     * the hashed developer profile ID.
     * @param callback the callback to return [Purchase]
     */
    fun purchase(
        activity: Activity,
        skuDetails: SkuDetails,
        accountId: String,
        profileId: String,
        callback: ICallback<Purchase>
    ) {
        purchaseBusiness.ensureBillingClientAvailable(activity) { apiCode, message, _ ->
            if (apiCode == GoogleBillingCode.CLIENT_READY.code) {
                // Same as the ProductDetails path: the SKU-based billing flow must start on the
                // main thread with the given Activity.
                ThreadUtils.runOnUiThread {
                    purchaseBusiness.purchaseInternalBySku(
                        activity,
                        skuDetails,
                        accountId,
                        profileId,
                        callback
                    )
                }
            } else {
                callback.onCallback(apiCode, message)
            }
        }
    }

    /**
     * Kept for callers that still use SkuDetails; it pairs with the SkuDetails overload of
     * purchase.
     */
    @Deprecated("use queryProductDetail() method instead")
    fun querySkuDetail(
        context: Context,
        productId: String,
        productType: GoogleProductType,
        callback: ICallback<SkuDetails>
    ) {
        purchaseBusiness.ensureBillingClientAvailable(context) { apiCode, message, _ ->
            if (apiCode == GoogleBillingCode.CLIENT_READY.code) {
                // Uses the legacy SKU query; the result reuses ProductQueryResult with skuDetails
                // filled instead of productDetails.
                purchaseBusiness.querySkuDetails(
                    listOf(ProductQuery(productId, productType))
                ) { apiCode1: Int, message1: String, result: List<ProductQueryResult>? ->
                    if (apiCode1 == GoogleBillingCode.SUCCESS.code && !result.isNullOrEmpty()) {
                        // result is non-empty here, but skuDetails is nullable in
                        // ProductQueryResult; if querySkuDetails returned an entry without it,
                        // this throws NullPointerException instead of reporting
                        // QUERY_PRODUCT_FAILED.
                        callback.onCallback(apiCode1, message1, result[0].skuDetails!!)
                    } else {
                        callback.onCallback(GoogleBillingCode.QUERY_PRODUCT_FAILED.code, message1)
                    }
                }
            } else {
                callback.onCallback(apiCode, message)
            }
        }
    }

    /**
     * MODULE is a fixed name string for this library module.
     */
    companion object {
        const val MODULE = "google-purchase"
    }
}
