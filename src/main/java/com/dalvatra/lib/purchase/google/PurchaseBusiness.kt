/*
 * Wraps the Play Billing client: it connects, queries product details and owned purchases,
 * launches purchase flows, and then consumes or acknowledges what was bought. Each outcome goes
 * back through callbacks carrying GoogleBillingCode values or the client's raw response codes.
 * Callers must first call ensureBillingClientAvailable, whose queued callbacks IConnectionListener
 * answers once setup finishes; every other call dereferences billingClient with !! and throws if
 * no client was ever built. A flow launched by purchaseInternal or purchaseInternalBySku registers
 * its callback with IPurchaseListener, which receives onPurchasesUpdated and posts the result to
 * the main thread, falling back to commonPurchaseCallback when no flow callback is waiting.
 * release ends the connection and drops every pending callback.
 */
package com.dalvatra.lib.purchase.google

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
import com.android.billingclient.api.BillingClient.BillingResponseCode.OK
import com.android.billingclient.api.BillingClient.BillingResponseCode.USER_CANCELED
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.Purchase.PurchaseState
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.blankj.utilcode.util.ThreadUtils
import com.dalvatra.lib.api.ICallback
import com.dalvatra.lib.api.IJsonCallback
import com.dalvatra.lib.api.onCallback
import com.dalvatra.lib.log.ILogger
import com.dalvatra.lib.purchase.google.GoogleBillingCode.ALREADY_IN_PURCHASE
import com.dalvatra.lib.purchase.google.GoogleBillingCode.ALREADY_OWNED
import com.dalvatra.lib.purchase.google.GoogleBillingCode.BILLING_FAILED
import com.dalvatra.lib.purchase.google.GoogleBillingCode.BILLING_PENDING
import com.dalvatra.lib.purchase.google.GoogleBillingCode.DEVELOP_PAYLOAD_LENGTH_INVALID
import com.dalvatra.lib.purchase.google.GoogleBillingCode.PURCHASE_ALREADY_ACKNOWLEDGED
import com.dalvatra.lib.purchase.google.GoogleBillingCode.PURCHASE_NOT_PURCHASED
import com.dalvatra.lib.purchase.google.GoogleBillingCode.QUERY_BILLING_EMPTY
import com.dalvatra.lib.purchase.google.GoogleBillingCode.QUERY_PRODUCT_FAILED
import com.dalvatra.lib.purchase.google.GoogleBillingCode.START_BILLING_FLOW_FAILED
import com.dalvatra.lib.purchase.google.GoogleBillingCode.SUCCESS

class PurchaseBusiness {
    /**
     * Collects callers waiting for a connection; this one instance serves every startConnection
     * call made by this object.
     */
    private var connectionListener = IConnectionListener()
    /**
     * Passed to the builder in init, so every client this object builds reports its purchase
     * updates here.
     */
    private val purchaseListener = IPurchaseListener()
    /**
     * Null until ensureBillingClientAvailable first runs; replaced by a new client once the old
     * one reports CLOSED.
     */
    private var billingClient: BillingClient? = null

    /**
     * Receives purchase results that arrive while no flow callback is registered, such as updates
     * the client reports outside a flow started here.
     */
    internal var commonPurchaseCallback: ICallback<Purchase>? = null

    /**
     * Acknowledges a subscription purchase; a purchase not in PURCHASED state, or one already
     * acknowledged, is answered at once without calling the client. The async answer passes the
     * client's own response code and debug message rather than a GoogleBillingCode.
     */
    private fun acknowledgePurchase(purchase: Purchase, callback: IJsonCallback) {
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            callback.onCallback(PURCHASE_NOT_PURCHASED)
            return
        }
        if (purchase.isAcknowledged) {
            callback.onCallback(PURCHASE_ALREADY_ACKNOWLEDGED)
            return
        }
        val params =
            AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        billingClient!!.acknowledgePurchase(params) {
            ILogger.getLogger(GooglePurchase.MODULE).info("acknowledge purchase: $it")
            callback.onCallback(it.responseCode, it.debugMessage)
        }
    }

    /**
     * Builds a fresh client without connecting it; enablePendingPurchases lets purchases come back
     * in PENDING state, which the handlers below report as BILLING_PENDING.
     */
    private fun init(context: Context) {
        billingClient =
            BillingClient.newBuilder(context).setListener(purchaseListener).enablePendingPurchases()
                .build()
    }

    /**
     * Logs the product ids and state of one purchase; used by queryPurchase and by
     * IPurchaseListener before dispatch.
     */
    private fun printPurchase(purchase: Purchase) {
        ILogger.getLogger(GooglePurchase.MODULE).info(
            "current purchase------------->\n" + "product ids: ${purchase.products.joinToString { it }}\n" + "purchase state: ${purchase.purchaseState}"
        )
    }

    /**
     * Chooses how to finish a purchase by its type: CONSUME purchases are consumed so they can be
     * bought again, SUBSCRIBE purchases are acknowledged, and any other type returns without
     * invoking the callback.
     */
    internal fun confirmPurchase(
        purchase: Purchase, productType: GoogleProductType, callback: IJsonCallback
    ) {
        when (productType) {
            GoogleProductType.CONSUME -> consumePurchase(purchase, callback)
            GoogleProductType.SUBSCRIBE -> acknowledgePurchase(purchase, callback)
            else -> {
            }
        }
    }

    /**
     * Consumes a PURCHASED purchase by its token; unlike acknowledgePurchase, there is no check
     * for an acknowledged purchase here. The callback gets the client's raw response code and
     * debug message.
     */
    internal fun consumePurchase(purchase: Purchase, callback: IJsonCallback) {
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            callback.onCallback(PURCHASE_NOT_PURCHASED)
            return
        }
        val params =
            ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        billingClient!!.consumeAsync(params) { result, purchaseToken ->
            ILogger.getLogger(GooglePurchase.MODULE).info("consume purchase: $result, string: $purchaseToken")
            callback.onCallback(result.responseCode, result.debugMessage)
        }
    }

    /**
     * Rebuilds the client when it is missing or CLOSED, queues the callback, and starts a
     * connection. Several callers arriving before setup finishes are all answered, each once, by
     * the same onBillingSetupFinished.
     */
    internal fun ensureBillingClientAvailable(
        context: Context, callback: IJsonCallback
    ) {
        if (billingClient == null) {
            init(context)
        } else if (billingClient?.connectionState == BillingClient.ConnectionState.CLOSED) {
            init(context)
        }
        ILogger.getLogger(GooglePurchase.MODULE).info("billing client connection state: ${billingClient?.connectionState}")
        // Registered before startConnection, so the callback is already queued when setup
        // finishes.
        connectionListener.register(callback)
        billingClient?.startConnection(connectionListener)
    }

    /**
     * Launches the purchase screen for one ProductDetails. Checks run in order: id length first,
     * then whether a flow callback is already waiting. The callback is registered only after the
     * client accepts the launch, so a second call between launch and result gets
     * ALREADY_IN_PURCHASE.
     */
    internal fun purchaseInternal(
        activity: Activity,
        productDetails: ProductDetails,
        accountId: String,
        profileId: String,
        callback: ICallback<Purchase>
    ) {
        // Example: a 65-character accountId returns DEVELOP_PAYLOAD_LENGTH_INVALID before any
        // client call, while a 64-character one passes.
        if (accountId.length > 64 || profileId.length > 64) {
            callback.onCallback(DEVELOP_PAYLOAD_LENGTH_INVALID)
            return
        }
        if (purchaseListener.checkExists()) {
            callback.onCallback(ALREADY_IN_PURCHASE)
            return
        }

        val billingFlowParamsList = ArrayList<BillingFlowParams.ProductDetailsParams>()
        // For a subscription, the first offer's token is used; for a one-time product,
        // subscriptionOfferDetails is null or empty and no token is set.
        val params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).apply {
            val detailsList = productDetails.subscriptionOfferDetails
            if (!detailsList.isNullOrEmpty()) {
                setOfferToken(detailsList[0].offerToken)
            }
        }.build()
        billingFlowParamsList.add(params)

        val flowParamsBuilder =
            BillingFlowParams.newBuilder().setProductDetailsParamsList(billingFlowParamsList)
        // Empty ids are left off the flow instead of being sent as empty strings.
        if (accountId.isNotEmpty()) {
            flowParamsBuilder.setObfuscatedAccountId(accountId)
        }
        if (profileId.isNotEmpty()) {
            flowParamsBuilder.setObfuscatedProfileId(profileId)
        }
        val flowParams = flowParamsBuilder.build()
        val result = billingClient!!.launchBillingFlow(activity, flowParams)
        // A refused launch is reported with START_BILLING_FLOW_FAILED and the result text; because
        // no callback is registered, a retry is allowed.
        if (result.responseCode != OK) {
            ILogger.getLogger(GooglePurchase.MODULE).warn("start billing flow failed: $result")
            callback.onCallback(START_BILLING_FLOW_FAILED.code(), result.toString())
        } else {
            ILogger.getLogger(GooglePurchase.MODULE).info("start billing flow success")
            // The final result arrives later through onPurchasesUpdated, which hands it to this
            // callback.
            purchaseListener.register(callback)
        }
    }

    /**
     * Uses the same checks and registration as purchaseInternal, but for the SkuDetails flow that
     * matches the results of querySkuDetails.
     */
    internal fun purchaseInternalBySku(
        activity: Activity,
        skuDetails: SkuDetails,
        accountId: String,
        profileId: String,
        callback: ICallback<Purchase>
    ) {
        if (accountId.length > 64 || profileId.length > 64) {
            callback.onCallback(DEVELOP_PAYLOAD_LENGTH_INVALID)
            return
        }
        if (purchaseListener.checkExists()) {
            callback.onCallback(ALREADY_IN_PURCHASE)
            return
        }
        val flowParamsBuilder = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
        if (accountId.isNotEmpty()) {
            flowParamsBuilder.setObfuscatedAccountId(accountId)
        }
        if (profileId.isNotEmpty()) {
            flowParamsBuilder.setObfuscatedProfileId(profileId)
        }
        val flowParams = flowParamsBuilder.build()
        val result = billingClient!!.launchBillingFlow(activity, flowParams)
        if (result.responseCode != OK) {
            ILogger.getLogger(GooglePurchase.MODULE).warn("start sku billing flow failed: $result")
            callback.onCallback(START_BILLING_FLOW_FAILED.code(), result.toString())
        } else {
            ILogger.getLogger(GooglePurchase.MODULE).info("start sku billing flow success")
            purchaseListener.register(callback)
        }
    }

    /**
     * Picks the query path from the client's PRODUCT_DETAILS feature check. FEATURE_NOT_SUPPORTED
     * falls back to querySkuDetails, OK uses queryProductDetails, and any other code fails with
     * QUERY_PRODUCT_FAILED without querying.
     */
    internal fun queryInternal(
        queries: List<ProductQuery>, callback: ICallback<List<ProductQueryResult>>
    ) {
        val responseResult = billingClient!!.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)
        when (responseResult.responseCode) {
            BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                ILogger.getLogger(GooglePurchase.MODULE).warn(
                    "query product details feature not supported,use query sku instead, code: ${responseResult.responseCode},message: ${responseResult.debugMessage}"
                )
                querySkuDetails(queries, callback)
            }
            BillingResponseCode.OK -> {
                ILogger.getLogger(GooglePurchase.MODULE).info("query product details feature is supported")
                queryProductDetails(queries, callback)
            }
            else -> {
                callback.onCallback(
                    QUERY_PRODUCT_FAILED.code(),
                    "check query product feature failed, code: ${responseResult.responseCode},message: ${responseResult.debugMessage}"
                )
            }
        }
    }

    /**
     * Sends every query in one request, each with its own product type. On OK, each returned
     * ProductDetails becomes a ProductQueryResult with null SKU details, and the list holds only
     * what the client returned.
     */
    internal fun queryProductDetails(
        queries: List<ProductQuery>, callback: ICallback<List<ProductQueryResult>>
    ) {
        val productList = ArrayList<QueryProductDetailsParams.Product>(queries.size)
        queries.forEach {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it.productId)
                .setProductType(it.productType.translate()).build()
                .also { product -> productList.add(product) }
        }
        val params =
            QueryProductDetailsParams.newBuilder().setProductList(productList).build()
        billingClient!!.queryProductDetailsAsync(params) { result, list ->
            ILogger.getLogger(GooglePurchase.MODULE).info("query product info code: ${result.responseCode}, message: ${result.debugMessage}")
            if (result.responseCode == OK) {
                val pairList = ArrayList<ProductQueryResult>(list.size)
                list.forEach {
                    pairList.add(ProductQueryResult(it, null))
                }
                callback.onCallback(SUCCESS, pairList)
            } else {
                callback.onCallback(
                    QUERY_PRODUCT_FAILED.code(),
                    "query produce failed, code: ${result.responseCode}, message: ${result.debugMessage}"
                )
            }
        }
    }

    /**
     * Looks up owned purchases of both in-app and subscription types through one shared listener,
     * so the callback can run once per query and once per purchase. Example: one owned, purchased
     * in-app item and no subscriptions gives one SUCCESS for the item and one QUERY_BILLING_EMPTY.
     */
    internal fun queryPurchase(callback: ICallback<Purchase>) {
        val listener = PurchasesResponseListener { result, list ->
            ILogger.getLogger(GooglePurchase.MODULE).info("query purchase: $result, purchases size: ${list.size}")
            // The emptiness check comes before the response code, so a failed query with no
            // purchases also reports QUERY_BILLING_EMPTY rather than BILLING_FAILED.
            if (list.isEmpty()) {
                callback.onCallback(QUERY_BILLING_EMPTY.code(), result.toString())
                return@PurchasesResponseListener
            }
            when (result.responseCode) {
                OK -> {
                    list.forEach { purchase ->
                        printPurchase(purchase)
                        when (purchase.purchaseState) {
                            PurchaseState.PURCHASED -> callback.onCallback(SUCCESS, purchase)
                            PurchaseState.PENDING -> callback.onCallback(
                                BILLING_PENDING, purchase
                            )
                            else -> callback.onCallback(BILLING_FAILED, purchase)
                        }
                    }
                }
                // Every purchase is reported as ALREADY_OWNED whatever its state.
                ITEM_ALREADY_OWNED -> {
                    list.forEach { purchase ->
                        printPurchase(purchase)
                        callback.onCallback(ALREADY_OWNED, purchase)
                    }
                }
                else -> {
                    callback.onCallback(BILLING_FAILED.code(), result.toString())
                }
            }
        }
        billingClient!!.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP)
                .build(), listener
        )
        billingClient!!.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS)
                .build(), listener
        )
    }

    /**
     * Queries by SKU ids, with the whole request using the type of the first query, so the list
     * must not be empty. On OK, each SkuDetails becomes a ProductQueryResult with null product
     * details.
     */
    internal fun querySkuDetails(
        queries: List<ProductQuery>, callback: ICallback<List<ProductQueryResult>>
    ) {
        val skuList = ArrayList<String>(queries.size)
        queries.forEach {
            skuList.add(it.productId)
        }
        val skuDetailsParams =
            SkuDetailsParams.newBuilder().setSkusList(skuList).setType(queries[0].productType.translateToSkuType())
                .build()
        billingClient!!.querySkuDetailsAsync(skuDetailsParams) { result, list ->
            ILogger.getLogger(GooglePurchase.MODULE).info("query sku info code: ${result.responseCode}, message: ${result.debugMessage}")
            if (result.responseCode == OK) {
                // list!! relies on the client giving a non-null list whenever the code is OK.
                val pairList = ArrayList<ProductQueryResult>(list!!.size)
                list.forEach {
                    pairList.add(ProductQueryResult(null, it))
                }
                callback.onCallback(GoogleBillingCode.SUCCESS, pairList)
            } else {
                callback.onCallback(
                    QUERY_PRODUCT_FAILED.code(),
                    "query sku failed, code: ${result.responseCode}, message: ${result.debugMessage}"
                )
            }
        }
    }

    /**
     * Ends the connection and drops waiting callbacks without calling them. billingClient stays
     * set, and ensureBillingClientAvailable rebuilds it once its state is CLOSED.
     */
    internal fun release() {
        billingClient?.endConnection()
        connectionListener.clean()
        purchaseListener.clean()
    }

    /**
     * Queues callers waiting for the connection and answers all of them when setup finishes. Every
     * method locks on the IConnectionListener class object, so the lock is shared by all
     * instances.
     */
    inner class IConnectionListener : BillingClientStateListener {
        private val callbacks = mutableListOf<IJsonCallback>()

        fun clean() {
            synchronized(IConnectionListener::class) {
                callbacks.clear()
            }
        }

        /**
         * Only logged: queued callbacks stay queued, and a reconnect comes from the next
         * ensureBillingClientAvailable call.
         */
        override fun onBillingServiceDisconnected() {
            ILogger.getLogger(GooglePurchase.MODULE).warn("billing service disconnected")
        }

        override fun onBillingSetupFinished(result: BillingResult) {
            ILogger.getLogger(GooglePurchase.MODULE).info("billing connection finished: $result")
            // Only OK and BILLING_UNAVAILABLE answer the queue; any other setup code leaves the
            // callbacks waiting for a later setup result.
            when (result.responseCode) {
                OK -> dispatch(GoogleBillingCode.CLIENT_READY)
                BillingResponseCode.BILLING_UNAVAILABLE -> dispatch(
                    GoogleBillingCode.PURCHASE_UNAVAILABLE,
                    result.toString()
                )
                else -> {
                }
            }
        }

        /**
         * Empties the queue front to back, so each callback runs exactly once; when no message is
         * given, the code's own message is used.
         */
        private fun dispatch(code: GoogleBillingCode, message: String? = null) {
            synchronized(IConnectionListener::class) {
                while (callbacks.isNotEmpty()) {
                    callbacks.removeFirstOrNull()?.onCallback(code.code, message ?: code.message())
                }
            }
        }

        fun register(callback: IJsonCallback) {
            synchronized(IConnectionListener::class) {
                callbacks.add(callback)
            }
        }
    }

    /**
     * Holds at most one flow callback at a time and turns onPurchasesUpdated results into
     * GoogleBillingCode callbacks run on the main thread.
     */
    inner class IPurchaseListener : PurchasesUpdatedListener {
        private var callback: ICallback<Purchase>? = null

        /**
         * to dispatch google billing result
         * @param code api code, defined in GoogleBillingCode.class
         * @param message message
         * @param purchase purchase info
         * @param isPrintPurchase is print purchase
         * */
        private fun dispatch(
            code: Int, message: String, purchase: Purchase? = null, isPrintPurchase: Boolean = false
        ) {
            // The callback is invoked and then cleared inside the posted block, so checkExists
            // turns false and a new purchase may start. Further posts from the same batch find
            // callback already null and call nothing.
            synchronized(IPurchaseListener::class) {
                // Purchases are printed unless isPrintPurchase is true, which the already-owned
                // query path sets because queryPurchase has printed them already.
                if (null != purchase && !isPrintPurchase) {
                    printPurchase(purchase)
                }

                if (null != callback) {
                    ThreadUtils.getMainHandler().post {
                        callback?.onCallback(code, message, purchase)
                        callback = null
                    }
                } else {
                    // With no flow waiting, the result goes to commonPurchaseCallback, which is
                    // never cleared here; if it is null, nothing is called.
                    ILogger.getLogger(GooglePurchase.MODULE).warn("can't dispatch purchase, no callback found, use common callback")
                    ThreadUtils.getMainHandler().post {
                        commonPurchaseCallback?.onCallback(code, message, purchase)
                    }
                }
            }
        }

        /**
         * Overload using the code's own number and message; purchases dispatched this way are
         * always printed.
         */
        private fun dispatch(code: GoogleBillingCode, purchase: Purchase? = null) {
            dispatch(code.code(), code.message(), purchase)
        }

        /**
         * When the list is missing or empty, owned purchases are fetched with queryPurchase and
         * each result is forwarded with its own code, while an empty query returns quietly.
         * Otherwise, each listed purchase is reported as ALREADY_OWNED.
         */
        private fun handlerAlreadyOwnedPurchase(purchases: MutableList<Purchase>?) {
            if (purchases.isNullOrEmpty()) {
                queryPurchase(object : ICallback<Purchase> {
                    override fun onCallback(apiCode: Int, message: String, result: Purchase?) {
                        // the query found no purchases, nothing to dispatch
                        if (apiCode == GoogleBillingCode.QUERY_BILLING_EMPTY.code()) {
                            return
                        }
                        dispatch(apiCode, message, result, true)
                    }
                })
                return
            }

            purchases.forEach {
                dispatch(GoogleBillingCode.ALREADY_OWNED, it)
            }
        }

        /**
         * An OK result with no purchases still reaches the caller as BILLING_FAILED. Otherwise,
         * each purchase maps by state: PURCHASED to SUCCESS, PENDING to BILLING_PENDING, and
         * anything else to BILLING_FAILED.
         */
        private fun handlerSuccessPurchase(
            result: BillingResult, purchases: MutableList<Purchase>?
        ) {
            if (purchases.isNullOrEmpty()) {
                dispatch(GoogleBillingCode.BILLING_FAILED.code(), result.toString())
                return
            }

            purchases.forEach {
                when (it.purchaseState) {
                    PurchaseState.PURCHASED -> dispatch(GoogleBillingCode.SUCCESS, it)
                    PurchaseState.PENDING -> dispatch(GoogleBillingCode.BILLING_PENDING, it)
                    else -> dispatch(GoogleBillingCode.BILLING_FAILED, it)
                }
            }
        }

        /**
         * True while a flow launched here waits for its result; both purchase methods refuse to
         * start another flow while it is.
         */
        fun checkExists(): Boolean {
            return null != callback
        }

        /**
         * Drops the waiting callback without calling it and without taking the lock used by
         * register and dispatch.
         */
        fun clean() {
            callback = null
        }

        /**
         * Entry point for every purchase update from the client. It routes by response code, and
         * USER_CANCELED and unknown codes pass the result text as the message.
         */
        override fun onPurchasesUpdated(
            result: BillingResult, purchases: MutableList<Purchase>?
        ) {
            ILogger.getLogger(GooglePurchase.MODULE).info("billing purchase updated: $result, purchases size: ${if (purchases.isNullOrEmpty()) 0 else purchases.size}")
            when (result.responseCode) {
                OK -> handlerSuccessPurchase(result, purchases)
                ITEM_ALREADY_OWNED -> handlerAlreadyOwnedPurchase(purchases)
                USER_CANCELED -> dispatch(
                    GoogleBillingCode.BILLING_USER_CANCELED.code,
                    result.toString()
                )
                else -> dispatch(GoogleBillingCode.BILLING_FAILED.code(), result.toString())
            }
        }

        /**
         * Replaces any waiting callback; the purchase methods call this only after checkExists was
         * false and the launch succeeded.
         */
        fun register(callback: ICallback<Purchase>) {
            synchronized(IPurchaseListener::class) {
                this.callback = callback
            }
        }
    }
}
