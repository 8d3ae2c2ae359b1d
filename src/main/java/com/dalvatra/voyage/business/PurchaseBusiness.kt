/*
 * Runs the Google Play purchase flow for the SDK and the order-status polling beside it.
 * purchaseProduct chains four asynchronous steps: a server product check, a Google product-detail
 * query, a server order priced from those details, and the billing flow. Every Google result goes
 * through handlePurchaseResult, whether it comes from that flow, the global listener or a purchase
 * query. There it is verified on the server and, for consumable products, consumed before the
 * caller hears back. handledOrderNos holds the order numbers whose verification is in flight, and
 * orderQueryTask holds the one active polling task, which startOrderPolling, cancelOrderPolling
 * and the task itself replace or clear.
 */
package com.dalvatra.voyage.business

import com.android.billingclient.api.Purchase
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.ThreadUtils
import com.blankj.utilcode.util.Utils
import com.dalvatra.lib.api.ICallback
import com.dalvatra.lib.api.IJsonCallback
import com.dalvatra.lib.api.IResultCallback
import com.dalvatra.lib.api.model.IResult
import com.dalvatra.lib.log.ILogger
import com.dalvatra.lib.net.request.RequestParams
import com.dalvatra.lib.purchase.google.GoogleBillingCode
import com.dalvatra.lib.purchase.google.GoogleProductType
import com.dalvatra.lib.purchase.google.GooglePurchase
import com.dalvatra.lib.purchase.google.ProductQueryResult
import com.dalvatra.lib.util.BigDecimalUtil
import com.dalvatra.voyage.VoyageApi
import com.dalvatra.voyage.VoyageConstants
import com.dalvatra.voyage.enums.BusinessCode
import com.dalvatra.voyage.enums.GooglePayEventExtra
import com.dalvatra.voyage.enums.SdkEvent
import com.dalvatra.voyage.extend.dispatchCallback
import com.dalvatra.voyage.extend.dispatchCallbackWithCode
import com.dalvatra.voyage.extend.isSuccessCode
import com.dalvatra.voyage.extend.parseCpRecord
import com.dalvatra.voyage.extend.parseProfileRecord
import com.dalvatra.voyage.extend.toGoogleProductType
import com.dalvatra.voyage.model.PurchaseCPRecord
import com.dalvatra.voyage.model.PurchaseRecord
import com.dalvatra.voyage.model.request.OrderRequest
import com.dalvatra.voyage.model.response.CreateOrderRes
import com.dalvatra.voyage.model.response.OrderResponse
import com.dalvatra.voyage.model.response.ProductConfigRes
import com.dalvatra.voyage.model.response.Response
import com.dalvatra.voyage.model.user.PurchaseResult
import com.dalvatra.voyage.net.HttpHolder
import com.dalvatra.voyage.net.IResponse
import com.dalvatra.voyage.net.WebUrl
import com.dalvatra.voyage.utils.IRuntimeConfig

/**
 * A singleton, so the dedup set, the Google instance and the polling task are shared by every
 * caller.
 */
object PurchaseBusiness : BaseBusiness() {
    const val RESULT_SUCCESS = 0

    const val RESULT_FAILURE = 1

    const val RESULT_PENDING = 2

    const val RESULT_CANCELLED = 3

    /**
     * Google prices come in micros, so createOrder turns 4,990,000 into 4.99 by dividing by this
     * value.
     */
    private const val MICROS_PER_UNIT = 1000000

    const val OMEGA_SYMBOL = "Ω"

    private const val LOG_TAG = "BoomPurchase"

    // 已处理的订单号，重复触发订单回调，防止重复回调业务方
    private val handledOrderNos = mutableSetOf<String>()

    // 全局谷歌购买回调
    private val globalCallback = GlobalPurchaseCallback()

    // 谷歌购买实例
    private var googlePurchase: GooglePurchase? = null

    // 轮询任务
    private var orderQueryTask: OrderQueryTask? = null

    /**
     * Sends the server's create-order failure code and message, with the Google pay extra in
     * extra1.
     */
    private fun reportCreateOrderFailed(code: Int, msg: String?) {
        OperationEventBusiness.reportEvent(
            SdkEvent.CREATE_ORDER_FAILED, OperationEventBusiness.uploadArgument(
                code, msg, extra1 = GooglePayEventExtra.GOOGLE.extra()
            )
        )
    }

    private fun reportCreateOrderSuccess() {
        OperationEventBusiness.reportEvent(
            SdkEvent.CREATE_ORDER_SUCCESS, OperationEventBusiness.uploadArgument(
                BusinessCode.SUCCESS.code, null, extra1 = GooglePayEventExtra.GOOGLE.extra()
            )
        )
    }

    /**
     * Called for every non-success code except pending, so ALREADY_OWNED is reported here as a
     * failure even though handlePurchaseResult still verifies it.
     */
    private fun reportPurchaseFailed(code: Int, msg: String?) {
        OperationEventBusiness.reportEvent(
            SdkEvent.PURCHASE_FAILED, OperationEventBusiness.uploadArgument(
                code, msg, extra1 = GooglePayEventExtra.GOOGLE.extra()
            )
        )
    }

    private fun reportPurchaseSuccess(
        purchaseCPRecord: PurchaseCPRecord, purchaseRecord: PurchaseRecord, purchase: Purchase
    ) {
        OperationEventBusiness.reportEvent(
            SdkEvent.PURCHASE_SUCCESS, OperationEventBusiness.uploadArgument(
                BusinessCode.SUCCESS.code, null, extra1 = GooglePayEventExtra.GOOGLE.extra()
            )
        )
        // af_purchase takes price and currency from the PurchaseRecord rather than from the
        // Purchase; a null currency is sent as an empty string.
        AppsflyerEventBusiness.logEvent(
            "af_purchase",
            mapOf(
                "af_openid" to IRuntimeConfig.require().openId,
                "af_goodsid" to purchaseCPRecord.productId,
                "af_goodsnum" to purchase.quantity,
                "af_currency" to (purchaseRecord.currency ?: ""),
                "af_revenue" to purchaseRecord.price
            )
        )
    }

    // 轮询回调状态：0 订单已支付，1 首次轮询，2 查询数据异常，3 轮询结束仍未支付
    class OrderQueryTask(
        val orderNo: String,
        val interval: Long = 0,
        val times: Int = 1,
        val callBack: (Response<Boolean>?, Int) -> Boolean
    ) : Runnable {

        /**
         * Set by cancelOrderPolling and checked when a response arrives, because removeCallbacks
         * only drops a pending post and cannot stop a request already sent.
         */
        var cancelled: Boolean = false

        /**
         * Starts at 1 and rises after each answered query; polling stops once it is no longer
         * below times. With times 3, the first response makes it 2 and reposts, and the second
         * makes it 3 and ends with state 3, so two queries go out; times 1 or 2 gives one query.
         */
        private var attempt: Int = 1

        /**
         * Each run sends one order-status query for orderNo; repeats happen only when the response
         * reposts this same Runnable.
         */
        override fun run() {
            val params: MutableMap<String, String> = RequestParams()
            params["cpOrderNo"] = orderNo
            HttpHolder.getInstance().httpApi()
                .request(
                    WebUrl.RECHARGE_ORDER_QUERY,
                    params,
                    object : IResponse<Boolean>() {
                        override fun onResponse(code: Int, message: String, bean: Response<Boolean>?) {
                            // step1-1：任务已经被取消，不执行任何操作
                            if (cancelled) {
                                ILogger.getLogger(VoyageConstants.TAG).warn("order query already canceled")
                                // Returning before touching orderQueryTask also stops a stale task
                                // from clearing a newer task that startOrderPolling has installed.
                                return
                            }

                            // step1-2：检测到订单查询接口返回异常数据，直接回调业务方并结束轮询
                            val isPaid = bean?.result
                            // A missing body or result counts as bad data: the callback gets state
                            // 2 with a null bean, and polling ends at once without counting an
                            // attempt.
                            if (isPaid == null) {
                                callBack.invoke(null, 2)
                                orderQueryTask = null
                                return
                            }

                            // Incremented before the paid check, so a paid answer on the last
                            // allowed attempt still reports state 0.
                            attempt++
                            // step 1-3：订单已支付，回调业务方
                            if (isSuccessCode(code) && isPaid) {
                                // The callback's return value decides whether the shared reference
                                // is kept: false clears it, and true leaves it until
                                // cancelOrderPolling or the next startOrderPolling.
                                val continuePolling = callBack.invoke(bean, 0)
                                if (!continuePolling) {
                                    orderQueryTask = null
                                }
                                return
                            } else if (attempt < times) {
                                // Reposts this same instance after interval ms, so
                                // cancelOrderPolling can still remove it from the main handler by
                                // identity.
                                ThreadUtils.getMainHandler().postDelayed(this@OrderQueryTask, interval)
                                return
                            }

                            // 轮询次数用完，订单仍未支付，回调业务方
                            val continuePolling = callBack.invoke(bean, 3)
                            // State 3 also covers a non-success code with a true result, since
                            // only a success code together with a paid result gives state 0.
                            if (!continuePolling) {
                                orderQueryTask = null
                            }
                        }
                    })
        }

    }

    /**
     * Only one polling task exists at a time, because the previous one is cancelled first. The
     * first query is posted rather than run, so callBack sees state 1 before any query response
     * arrives.
     */
    fun startOrderPolling(
        orderNo: String,
        interval: Long = 0,
        times: Int = 1,
        callBack: (Response<Boolean>?, Int) -> Boolean
    ) {
        // 杀死上一个订单轮询
        cancelOrderPolling()
        // 开启新的订单轮询
        orderQueryTask = OrderQueryTask(orderNo, interval, times, callBack)
        // The first query runs on the main thread with no delay; interval applies only between
        // later attempts.
        ThreadUtils.getMainHandler()
            .post(orderQueryTask!!)
        // 上报首次轮询
        callBack.invoke(null, 1)
    }

    /**
     * Each purchase found is verified and, if consumable, consumed through handlePurchaseResult
     * before callback hears of it.
     */
    fun queryPurchase(callback: ICallback<Response<PurchaseResult>>) {
        val queryCallback = PurchaseQueryCallback(callback)
        getGooglePurchase().queryPurchase(ActivityUtils.getTopActivity(), queryCallback)
    }

    /**
     * @param cpOrderNo 订单号
     * @param productId 产品id
     * @param extras 额外参数
     */
    fun purchaseProduct(
        cpOrderNo: String,
        productId: String,
        extras: Map<String, Any?>?,
        callback: IResultCallback<Boolean>
    ) {
        // cpOrderNo goes into the ProductConfigCallback slot named productId and reaches
        // createOrder as its cpOrderNo. Any step that fails ends the chain by answering callback.
        checkProduct(productId, ProductConfigCallback(callback, cpOrderNo, extras))
    }

    /**
     * ResponseResultHandler forwards only the end states and always returns true.
     */
    private fun pollOrderWithCallback(orderNo: String, interval: Long, times: Int, callback: IResultCallback<Boolean>) {
        startOrderPolling(orderNo, interval, times, ResponseResultHandler(callback))
    }

    /**
     * interval 0 and times 1 send a single query, so an unpaid answer comes back at once as state
     * 3.
     */
    fun pollOrder(cpOrderNo: String, callback: IResultCallback<Boolean>) {
        pollOrderWithCallback(cpOrderNo, 0, 1, callback)
    }

    /**
     * Marks the task cancelled so an in-flight response is ignored, removes any pending repost and
     * drops the shared reference; does nothing when no task is held.
     */
    fun cancelOrderPolling() {
        if (orderQueryTask != null) {
            orderQueryTask?.cancelled = true
            ThreadUtils.getMainHandler()
                .removeCallbacks(orderQueryTask!!)
            orderQueryTask = null
        }
    }

    /**
     * Records passed in win over ones parsed from the Purchase. If either record is missing,
     * nothing is reported and function is never called. An order number stays in handledOrderNos
     * only while verification is in flight, so a second Google callback for that order in that
     * window is dropped, but a later one is handled again.
     */
    private fun handlePurchaseResult(
        responseCode: Int,
        debugMessage: String,
        item: Purchase?,
        purchaseCPRecord: PurchaseCPRecord?,
        purchaseRecord: PurchaseRecord?,
        function: (code: Int, msg: String, traceId: String?, data: PurchaseResult) -> Unit
    ) {
        ILogger.getLogger(VoyageConstants.TAG)
            .info("purchase result, code: $responseCode, message: $debugMessage")
        val transformPurchaseCPRecord = purchaseCPRecord ?: item?.parseCpRecord()
        val transformPurchaseRecord = purchaseRecord ?: item?.parseProfileRecord()
        // 交易结束直接返回的数据为空，不处理
        if (transformPurchaseRecord == null || transformPurchaseCPRecord == null) {
            ILogger.getLogger(VoyageConstants.TAG).warn("purchase payload is empty, ignore")
            return
        }
        // 已经处理过的订单，不处理
        if (handledOrderNos.contains(transformPurchaseRecord.orderNo)) {
            ILogger.getLogger(VoyageConstants.TAG)
                .warn("current purchase: ${transformPurchaseRecord.orderNo} already handled, ignore")
            return
        }

        handledOrderNos.add(transformPurchaseRecord.orderNo)
        // Pending purchases are neither reported nor verified; they fall to the else branch below
        // with a false result.
        if (isSuccessCode(responseCode)) {  // 充值成功
            reportPurchaseSuccess(transformPurchaseCPRecord, transformPurchaseRecord, item!!)
        } else if (responseCode != GoogleBillingCode.BILLING_PENDING.code()) {
            reportPurchaseFailed(responseCode, debugMessage)
        }

        // ALREADY_OWNED is verified and, for consumables, consumed just like a success. Every
        // other code, pending included, frees the order number at once and reports false with no
        // traceId.
        if (isSuccessCode(responseCode) || responseCode == GoogleBillingCode.ALREADY_OWNED.code()) {
            // PurchaseResultHandler frees the order number when verification answers, then wraps
            // the Boolean into a PurchaseResult.
            verifyPurchase(item!!, transformPurchaseCPRecord, transformPurchaseRecord, PurchaseResultHandler(transformPurchaseRecord, function, transformPurchaseCPRecord))
        } else {
            handledOrderNos.remove(transformPurchaseRecord.orderNo)
            function.invoke(responseCode, debugMessage, null, PurchaseResult(transformPurchaseCPRecord, false))
        }
    }

    /**
     * Asks the server about productId and hands the product config, or the error, to callback
     * through dispatchCallback.
     */
    fun checkProduct(productId: String, callback: IResultCallback<ProductConfigRes>) {
        val params: MutableMap<String, String> = RequestParams()
        params["productId"] = productId
        HttpHolder.getInstance().httpApi().request(WebUrl.RECHARGE_GOODS_CHECK, params,
            object : IResponse<ProductConfigRes>() {
                override fun onResponse(code: Int, message: String, bean: Response<ProductConfigRes>?) {
                    callback.dispatchCallback(code, message, bean)
                }
            })
    }

    /**
     * 获取产品信息
     */
    fun fetchProductInfo(productId: String, callback: IResultCallback<ProductConfigRes>) {
        val params: MutableMap<String, String> = RequestParams()
        params["productId"] = productId
        // Same request shape as checkProduct but sent to the goods-info endpoint; the response
        // reaches callback the same way.
        HttpHolder.getInstance().httpApi()
            .request(WebUrl.RECHARGE_GOODS_INFO, params, object : IResponse<ProductConfigRes>() {
                override fun onResponse(code: Int, message: String, bean: Response<ProductConfigRes>?) {
                    callback.dispatchCallback(code, message, bean)
                }
            })
    }

    /**
     * 创建谷歌购买实例
     */
    fun getGooglePurchase(): GooglePurchase {
        // Created on first use with globalCallback attached, so results that GooglePurchase
        // reports through its common callback reach GlobalPurchaseCallback.
        if (googlePurchase == null) {
            googlePurchase = GooglePurchase().apply {
                setCommonPurchaseCallback(globalCallback)
            }
        }
        return googlePurchase!!
    }

    fun launchPurchaseFlow(
        productQueryResult: ProductQueryResult,
        productConfig: ProductConfigRes,
        orderRequest: OrderRequest,
        orderResponse: OrderResponse,
        callback: IResultCallback<Boolean>
    ) {
        // Pairs the server orderNo with the currency and price sent at order creation, and the
        // response's productId and cpOrderNo with the configured type. Both records go to Google
        // as strings, which handlePurchaseResult can parse back from the Purchase.
        val purchaseRecord = PurchaseRecord(orderResponse.orderNo, orderRequest.currency, orderRequest.price)
        val purchaseCPRecord = PurchaseCPRecord(orderResponse.productId, productConfig.productType, orderResponse.cpOrderNo)
        val flowCallback = PurchaseFlowCallback(purchaseCPRecord, purchaseRecord, callback)
        val productDetails = productQueryResult.productDetails
        val googlePurchase = getGooglePurchase()
        val topActivity = ActivityUtils.getTopActivity()
        // productDetails is used when Google returned it; otherwise skuDetails is expected to be
        // set.
        if (productDetails != null) {
            googlePurchase.purchase(
                topActivity, productDetails,
                purchaseCPRecord.toString(), purchaseRecord.toString(), flowCallback
            )
        } else {
            val skuDetails = productQueryResult.skuDetails!!
            googlePurchase.purchase(
                topActivity, skuDetails, purchaseCPRecord.toString(),
                purchaseRecord.toString(), flowCallback
            )
        }
    }

    fun createOrder(
        cpOrderNo: String, productConfig: ProductConfigRes, productQueryResult: ProductQueryResult,
        extras: Map<String, Any?>?, callback: IResultCallback<Boolean>
    ) {

        val requestParams = OrderRequest(cpOrderNo, productConfig.productId, extras)

        // Takes price and currency from the same source launchPurchaseFlow will use. With
        // productDetails, the one-time offer is used, and a missing offer gives a price of 0 and a
        // null currency; otherwise the older skuDetails is used.
        val (price, currency) = when {
            productQueryResult.productDetails != null -> {
                (productQueryResult.productDetails!!.oneTimePurchaseOfferDetails?.priceAmountMicros?.toDouble()
                    ?: 0.0) to productQueryResult.productDetails!!.oneTimePurchaseOfferDetails?.priceCurrencyCode
            }

            else -> {
                productQueryResult.skuDetails!!.priceAmountMicros.toDouble() to productQueryResult.skuDetails!!.priceCurrencyCode
            }
        }
        // 默认金额小数点保留2位
        requestParams.price = BigDecimalUtil.div(price, MICROS_PER_UNIT.toDouble(), 2)
        requestParams.currency = currency

        // Posts the order as a body; CreateOrderCallback carries everything needed to launch the
        // billing flow once the server returns the order.
        HttpHolder.getInstance().httpApi().requestWithBody(
            WebUrl.RECHARGE_ORDER_CREATE, requestParams.toParamBody(),
            CreateOrderCallback(productQueryResult, productConfig, requestParams, callback)
        )
    }

    /**
     * Sends productId, the Google purchase token and the server orderNo for verification;
     * VerifyResponseCallback decides whether to consume before answering.
     */
    fun verifyPurchase(
        purchase: Purchase,
        purchaseCPRecord: PurchaseCPRecord,
        purchaseRecord: PurchaseRecord,
        callback: (code: Int, msg: String, traceId: String?, data: Boolean) -> Unit
    ) {
        val params: MutableMap<String, String> = RequestParams()
        params["productId"] = purchaseCPRecord.productId
        params["purchaseToken"] = purchase.purchaseToken
        params["orderNo"] = purchaseRecord.orderNo
        HttpHolder.getInstance().httpApi().request(WebUrl.RECHARGE_GOOGLE_VERIFY, params, VerifyResponseCallback(purchaseCPRecord, purchase, callback))
    }

    /**
     * Consumes on the top activity; ConsumeCallback runs function whether consumption succeeds or
     * fails.
     */
    private fun consumePurchase(item: Purchase, function: () -> Unit) {
        getGooglePurchase().consumePurchase(ActivityUtils.getTopActivity(), item, ConsumeCallback(function))
    }

    /**
     * Takes results from GooglePurchase's common callback and, once handlePurchaseResult has
     * verified them, passes code, message, traceId and the PurchaseResult to VoyageApi's global
     * callback.
     */
    class GlobalPurchaseCallback : ICallback<Purchase> {
        override fun onCallback(code: Int, msg: String, item: Purchase?) {
            ILogger.getLogger(VoyageConstants.TAG).info("receive global purchase callback")
            handlePurchaseResult(
                code, msg, item, null, null,
                object : (Int, String, String?, PurchaseResult) -> Unit {
                    override fun invoke(code: Int, msg: String, traceId: String?, data: PurchaseResult) {
                        VoyageApi.instance.globalCallback(code, msg, Response(code, msg, traceId, data))
                    }
                })
        }


    }

    class VerifyResponseCallback(
        private val purchaseCPRecord: PurchaseCPRecord,
        private val item: Purchase,
        private val callback: (code: Int, msg: String, traceId: String?, data: Boolean) -> Unit
    ) : IResponse<Boolean>() {
        /**
         * data is false when the body or result is missing. A failure code other than
         * PURCHASE_ALREADY_VERIFIED answers at once with no consume. Otherwise CONSUME products
         * are consumed first and answered afterwards, while other product types are answered right
         * away.
         */
        override fun onResponse(code: Int, msg: String, bean: Response<Boolean>?) {
            val data = bean?.result ?: false
            val traceId = bean?.traceId
            if (!isSuccessCode(code) && code != BusinessCode.PURCHASE_ALREADY_VERIFIED.code) {
                callback.invoke(code, msg, traceId, data)
            } else {
                if (purchaseCPRecord.productType.toGoogleProductType() == GoogleProductType.CONSUME) {
                    ILogger.getLogger(VoyageConstants.TAG).info("repeatable product, consume")
                    return consumePurchase(
                        item, VerifyCompleteAction(callback, code, msg, bean, data)
                    )
                } else {
                    ILogger.getLogger(VoyageConstants.TAG).info("not repeatable product, don't consume")
                    callback.invoke(code, msg, traceId, data)
                }
            }
        }
    }

    class CreateOrderCallback(

        private val productQueryResult: ProductQueryResult,
        private val productConfig: ProductConfigRes,
        private val requestParams: OrderRequest,
        private val callback: IResultCallback<Boolean>
    ) : IResponse<CreateOrderRes>() {
        override fun onResponse(code: Int, msg: String, bean: Response<CreateOrderRes>?) {
            if (isSuccessCode(code)) {
                reportCreateOrderSuccess()
                // A success code is expected to carry bean.result.order, which supplies orderNo,
                // productId and cpOrderNo for the billing flow.
                launchPurchaseFlow(
                    productQueryResult,
                    productConfig,
                    requestParams,
                    bean!!.result!!.order,
                    callback
                )
            } else {
                reportCreateOrderFailed(code, msg)
                // Failures reach the caller as false, with the server's traceId when a body
                // exists.
                callback.dispatchCallback(code, msg, Response(code, msg, false).apply {
                    traceId = bean?.traceId
                })
            }
        }

    }

    class ConsumeCallback(private val function: () -> Unit) : IJsonCallback {
        override fun onCallback(code: Int, msg: String, data: String?) {
            if (isSuccessCode(code)) {
                ILogger.getLogger(VoyageConstants.TAG).info("consume success")
            } else {
                ILogger.getLogger(VoyageConstants.TAG).warn("consume failed, code: $code, message: $msg")
            }
            // Runs on both branches, so a failed consume never holds back the verification result.
            function.invoke()
        }
    }

    class PurchaseQueryCallback(private val callback: ICallback<Response<PurchaseResult>>) : ICallback<Purchase> {
        override fun onCallback(code: Int, msg: String, item: Purchase?) {
            // A null item produces no callback for that call.
            if (item == null) return
            handlePurchaseResult(code, msg, item, null, null, object : (Int, String, String?, PurchaseResult) -> Unit {
                override fun invoke(code: Int, msg: String, traceId: String?, data: PurchaseResult) {
                    callback.dispatchCallback(code, msg, Response(code, msg, traceId, data))
                }
            })
        }
    }

    class PurchaseFlowCallback(
        private var purchaseCPRecord: PurchaseCPRecord, private var purchaseRecord: PurchaseRecord,
        private val callback: IResultCallback<Boolean>
    ) : ICallback<Purchase> {
        override fun onCallback(code: Int, msg: String, item: Purchase?) {
            // 如果是返回已经购买，直接拿购买中的payload构造订单，然后当成功的订单处理
            if (code == GoogleBillingCode.ALREADY_OWNED.code()) {
                // Records parsed from the owned Purchase replace the ones built for this flow, so
                // verification and dedup use the earlier order's numbers; each record is kept when
                // parsing gives null. The fields are var, so a replacement lasts for later calls
                // on this object.
                val transformPurchaseCPRecord = item?.parseCpRecord()
                if (transformPurchaseCPRecord != null) {
                    ILogger.getLogger(VoyageConstants.TAG).warn("already owned purchase,use origin purchase cp record info")
                    purchaseCPRecord = transformPurchaseCPRecord
                }
                val transformPurchaseRecord = item?.parseProfileRecord()
                if (transformPurchaseRecord != null) {
                    ILogger.getLogger(VoyageConstants.TAG).warn("already owned purchase,use origin purchase cp record info")
                    purchaseRecord = transformPurchaseRecord
                }
            }
            handlePurchaseResult(
                code,
                msg,
                item,
                purchaseCPRecord,
                purchaseRecord,
                object : (Int, String, String?, PurchaseResult) -> Unit {
                    override fun invoke(code: Int, msg: String, traceId: String?, data: PurchaseResult) {
                        // Only the verification Boolean reaches the caller, not the
                        // PurchaseResult.
                        callback.dispatchCallback(code, msg, Response(code, msg, traceId, data.result))
                    }
                })
        }
    }

    /**
     * Captures the verify response so the same answer can be delivered once the asynchronous
     * consume finishes; traceId is read from bean at that time.
     */
    class VerifyCompleteAction(
        private val callback: (code: Int, msg: String, traceId: String?, data: Boolean) -> Unit,
        private val code: Int,
        private val msg: String,
        private val bean: Response<Boolean>?,
        private val data: Boolean
    ) :
        () -> Unit {
        override fun invoke() {
            callback.invoke(code, msg, bean?.traceId, data)
        }
    }

    /**
     * Maps polling states onto one callback. States 0 and 3 pass the server response through,
     * state 2, which always has a null bean, becomes RETURN_DATA_ERROR, and state 1 is ignored.
     * Returning true means the task never clears orderQueryTask itself.
     */
    class ResponseResultHandler(private val callback: IResultCallback<Boolean>) : (Response<Boolean>?, Int) -> Boolean {
        override fun invoke(bean: Response<Boolean>?, state: Int): Boolean {
            if (state == 0 ||
                state == 2 ||
                state == 3) {
                if (bean != null) {
                    callback.dispatchCallback(bean.code, bean.message, bean)
                } else {
                    callback.dispatchCallbackWithCode(BusinessCode.RETURN_DATA_ERROR)
                }
            }
            return true
        }

    }

    class PurchaseResultHandler(
        private val purchaseRecord: PurchaseRecord,
        private val function: (code: Int, msg: String, traceId: String?, data: PurchaseResult) -> Unit,
        private val cpRecord: PurchaseCPRecord
    ) : (Int, String, String?, Boolean) -> Unit {
        /**
         * Runs after verification and any consume have answered, so the order number is freed only
         * once the whole check is done.
         */
        override fun invoke(code: Int, msg: String, traceId: String?, verifyResult: Boolean) {
            handledOrderNos.remove(purchaseRecord.orderNo)
            function.invoke(code, msg, traceId, PurchaseResult(cpRecord, verifyResult))
        }

    }

    /**
     * productId here holds the cpOrderNo passed by purchaseProduct.
     */
    class ProductConfigCallback(
        private val callback: IResultCallback<Boolean>,
        private val productId: String,
        private val extras: Map<String, Any?>?
    ) : IResultCallback<ProductConfigRes> {
        override fun onCallback(code: Int, msg: String, bean: IResult<ProductConfigRes>?) {
            if (isSuccessCode(code)) {
                val productConfig = bean!!.result!!
                // Queries Google with the store-side thirdProductId and the product type from the
                // server config, using the application context.
                getGooglePurchase().queryProductDetail(
                    Utils.getApp(), productConfig.thirdProductId, productConfig.productType.toGoogleProductType(),
                    ProductDetailCallback(productId, productConfig, extras, callback)
                )
            } else {
                val responseBean = Response(code, msg, false)
                // Casts to Response to read traceId for the error response; the error reaches the
                // caller as false.
                responseBean.traceId = (bean as Response<ProductConfigRes>?)?.traceId
                callback.dispatchCallback(code, msg, responseBean)
            }
        }

        class ProductDetailCallback(
            private val productId: String,
            private val productConfig: ProductConfigRes,
            private val extras: Map<String, Any?>?,
            private val callback: IResultCallback<Boolean>
        ) : ICallback<ProductQueryResult> {
            /**
             * On success the non-null query result is used to create the order; a Google query
             * error reaches callback as false with Google's code.
             */
            override fun onCallback(code: Int, msg: String, bean: ProductQueryResult?) {
                if (isSuccessCode(code)) {
                    createOrder(productId, productConfig, bean!!, extras, callback)
                } else {
                    callback.dispatchCallback(code, msg, false)
                }
            }
        }
    }
}
