/*
 * Exposes the SDK's public operations as one lazily created singleton: login with guest, Google,
 * Facebook and Line accounts, binding a guest to those providers, closing an account, and product
 * lookup and purchase. Each method first checks shared state read through
 * IRuntimeConfig.require(), such as the login flag, the account type or a provider config. If a
 * check fails it reports a BusinessCode and stops. Otherwise it hands the work to LoginBusiness,
 * PurchaseBusiness, the HTTP client or the base class, and relays the result through
 * dispatchCallback. Login methods set sdkStatus to LOGINED on success; bind methods leave it
 * unchanged. Purchase and closeAccountCheck need a completed login first.
 */
package com.dalvatra.voyage

import android.content.Context
import com.blankj.utilcode.util.Utils
import com.dalvatra.lib.api.ICallback
import com.dalvatra.lib.api.IJsonCallback
import com.dalvatra.lib.api.IResultCallback
import com.dalvatra.lib.api.model.IResult
import com.dalvatra.lib.net.request.RequestParams
import com.dalvatra.lib.purchase.google.ProductQueryResult
import com.dalvatra.voyage.business.InitBusiness
import com.dalvatra.voyage.business.LoginBusiness
import com.dalvatra.voyage.business.PurchaseBusiness
import com.dalvatra.voyage.enums.BusinessCode
import com.dalvatra.voyage.enums.LoginType
import com.dalvatra.voyage.enums.SDKStatus
import com.dalvatra.voyage.extend.dispatchCallback
import com.dalvatra.voyage.extend.dispatchCallbackWithCode
import com.dalvatra.voyage.extend.isSuccessCode
import com.dalvatra.voyage.extend.toGoogleProductType
import com.dalvatra.voyage.model.LoginRes
import com.dalvatra.voyage.model.response.LogoutCheckRes
import com.dalvatra.voyage.model.response.ProductConfigRes
import com.dalvatra.voyage.model.response.Response
import com.dalvatra.voyage.model.user.ProductDetailRes
import com.dalvatra.voyage.model.user.ProductLocalizeConfig
import com.dalvatra.voyage.model.user.PurchaseResult
import com.dalvatra.voyage.net.HttpHolder
import com.dalvatra.voyage.net.IResponse
import com.dalvatra.voyage.net.WebUrl
import com.dalvatra.voyage.utils.IRuntimeConfig

/**
 * SDK's function provider
 */
class VoyageApi private constructor() : IBaseAPI() {

  /**
   * Exit game; reports NOT_LOGIN when no account is logged in
   * 退出游戏
   */
  private fun exitGame(callback: IJsonCallback) {
    // Reads the same shared login flag that closeAccountCheck and purchase test before doing any
    // work.
    if (!IRuntimeConfig.require().accountLogin) {
      callback.dispatchCallback(BusinessCode.NOT_LOGIN)
    }
  }

  /**
   * Game automatically logs in, calls this method every time the game starts, and if it fails,
   * it needs to log in
   * 游戏自动登陆, 每次进入游戏都调用此方法，失败后需进行登陆
   *
   * @param callback The login result will be called back 登陆结果会回调
   */
  fun autoLogin(callback: IJsonCallback) {
    // When the inherited beforeLoginCheck returns false, the method returns here and LoginBusiness
    // is never asked to log in.
    if (!beforeLoginCheck(callback)) return
    LoginBusiness.autoLogin(object : IResultCallback<LoginRes> {
      override fun onCallback(code: Int, message: String, result: IResult<LoginRes>?) {
        if (isSuccessCode(code)) {
          // The status is written before the caller's callback runs, so code inside that callback
          // already sees LOGINED; on a failure code the status is left as it was.
          IRuntimeConfig.require().sdkStatus = SDKStatus.LOGINED
        }
        callback.dispatchCallback(code, message, result)
      }

    })
  }

  /**
   * Check to see if there is a purchase that requires manual repair after a purchase failure
   * 检查购买历史，因为可能存在因发货结果购买失败，需要补偿购买记录
   */
  fun checkUnhandledPurchase(callback: IJsonCallback) {
    // Unlike purchase, this does not check the login flag; whatever queryPurchase reports is
    // passed on unchanged.
    PurchaseBusiness.queryPurchase(object : ICallback<Response<PurchaseResult>> {
      override fun onCallback(code: Int, message: String, result: Response<PurchaseResult>?) {
        callback.dispatchCallback(code, message, result)
      }

    })
  }

  /**
   * Check whether the logged-in user is allowed to cancel the account, and the countdown
   * for the deletion of the account
   * 检查是否允许用户注销和帐户删除的倒计时
   *
   * @param waitingDays Waiting period value sent to the server
   * @param callback Logout check result, Response.result is a [LogoutCheckRes]
   */
  fun closeAccountCheck(waitingDays: Int, callback: IJsonCallback) {
    // Guard clause: without a logged-in account no request is sent, and the caller gets NOT_LOGIN
    // through the with-code dispatch variant.
    if (!IRuntimeConfig.require().accountLogin) {
      callback.dispatchCallbackWithCode(BusinessCode.NOT_LOGIN)
      return
    }
    val params = RequestParams()
    // The value goes out as text, so waitingDays 7 becomes "7".
    params["waitingDays"] = waitingDays.toString()
    // The server's LogoutCheckRes comes back wrapped in a Response and is handed to the caller
    // without further checks.
    HttpHolder.getInstance().httpApi().request(WebUrl.LOGOUT_CHECK, params, object : IResponse<LogoutCheckRes>() {
      override fun onResponse(code: Int, message: String, result: Response<LogoutCheckRes>?) {
        callback.dispatchCallback(code, message, result)
      }

    })
  }

  /**
   * User vote to confirm whether to cancel the account. When the cancellation is confirmed
   * and succeeds, the local login is cleared.
   * 用户投票确认是否注销
   *
   * @param confirm Whether to confirm to cancel 是否确认注销
   * @param callback Logout result 注销结果
   */
  fun closeAccountComplete(confirm: Boolean, callback: IJsonCallback) {
    val params = RequestParams()
    // The flag is inverted for the server: confirm=true sends cancel="false", and confirm=false
    // sends cancel="true".
    params["cancel"] = (!confirm).toString()
    HttpHolder.getInstance().httpApi().request(WebUrl.LOGOUT_COMPLETE, params, object : IResponse<Boolean>() {
      override fun onResponse(code: Int, message: String, result: Response<Boolean>?) {
        // The local session is cleared only when the server reports success and the user
        // confirmed. Declining, or any error, keeps the current login.
        if (isSuccessCode(code) && confirm) {
          LoginBusiness.logout()
        }
        callback.dispatchCallback(code, message, result)
      }

    })
  }

  /**
   * Manually continue to login with an existing traceId.
   */
  fun continueLogin(traceId: String, callback: IJsonCallback) {
    // Unlike the other login methods, this neither runs beforeLoginCheck nor sets sdkStatus on
    // success; the result is only relayed.
    LoginBusiness.continueLogin(traceId, object : IResultCallback<LoginRes> {
      override fun onCallback(code: Int, message: String, result: IResult<LoginRes>?) {
        callback.dispatchCallback(code, message, result)
      }
    })
  }


  /**
   * This must be called when debugging
   * 调试时必须调用
   */
  fun debugMode() {
    // Sets a shared flag on InitBusiness; nothing in this class clears it again.
    InitBusiness.debug = true
  }

  /**
   * Login with Facebook.
   *
   * @param context the Activity|Fragment|DeepActivity
   */
  fun facebookLogin(context: Context, callback: IJsonCallback) {
    if (!beforeLoginCheck(callback)) {
      return
    }
    // This null check is what makes the !! on facebookConfig below hold. Without a Facebook config
    // the call ends with THIRD_AUTHOR_CONFIG_EMPTY and the sign-in is never started.
    if (IRuntimeConfig.require().systemConfig.facebookConfig == null) {
      callback.dispatchCallback(BusinessCode.THIRD_AUTHOR_CONFIG_EMPTY)
      return
    }
    // The boolean argument is true here and false in guestBoundFacebook; it is the only argument
    // that differs between logging in and binding.
    LoginBusiness.signInFacebook(
            context,
            true,
            IRuntimeConfig.require().systemConfig.facebookConfig!!.clientId,
            IRuntimeConfig.require().systemConfig.facebookConfig!!.clientToken,
            object : IResultCallback<LoginRes> {
              override fun onCallback(
                      code: Int,
                      message: String,
                      result: IResult<LoginRes>?
              ) {
                if (isSuccessCode(code)) {
                  IRuntimeConfig.require().sdkStatus = SDKStatus.LOGINED
                }
                callback.dispatchCallback(code, message, result)
              }

            })
  }

  /**
   * Login with Google
   *
   * @param context the Activity|Fragment|DeepActivity
   */
  fun googleLogin(context: Context, callback: IJsonCallback) {
    if (!beforeLoginCheck(callback)) {
      return
    }
    // Guards the googleConfig!! below; a missing Google config is reported instead of throwing.
    if (IRuntimeConfig.require().systemConfig.googleConfig == null) {
      callback.dispatchCallback(BusinessCode.THIRD_AUTHOR_CONFIG_EMPTY)
      return
    }
    LoginBusiness.signInGoogle(
            context, true,
            IRuntimeConfig.require().systemConfig.googleConfig!!.clientId,
            object : IResultCallback<LoginRes> {
              override fun onCallback(
                      code: Int,
                      message: String,
                      result: IResult<LoginRes>?
              ) {
                if (isSuccessCode(code)) {
                  IRuntimeConfig.require().sdkStatus = SDKStatus.LOGINED
                }
                callback.dispatchCallback(code, message, result)
              }

            }
    )
  }


  /**
   * Login with Google; same as [googleLogin].
   *
   * @param context the Activity|Fragment|DeepActivity
   */
  fun googleLoginLegacy(context: Context, callback: IJsonCallback) {
    // Delegates fully, so the login check, config check and status update are the same as in
    // googleLogin.
    googleLogin(context, callback)
  }

  /**
   * Login with Google with One Key.
   *
   * @param context the Activity|Fragment|DeepActivity
   */
  fun googleLoginOneKey(context: Context, callback: IJsonCallback) {
    if (!beforeLoginCheck(callback)) {
      return
    }
    // Same config guard as googleLogin, because the one-key flow also needs the Google clientId.
    if (IRuntimeConfig.require().systemConfig.googleConfig == null) {
      callback.dispatchCallback(BusinessCode.THIRD_AUTHOR_CONFIG_EMPTY)
      return
    }
    LoginBusiness.signInGoogleOneKey(
            context, true,
            IRuntimeConfig.require().systemConfig.googleConfig!!.clientId,
            object : IResultCallback<LoginRes> {
              override fun onCallback(
                      code: Int,
                      message: String,
                      result: IResult<LoginRes>?
              ) {
                if (isSuccessCode(code)) {
                  IRuntimeConfig.require().sdkStatus = SDKStatus.LOGINED
                }
                callback.dispatchCallback(code, message, result)
              }

            }
    )
  }


  /**
   * Bind Facebook when logged in as a tourists
   *
   * @param context the Activity|Fragment|DeepActivity
   */
  fun guestBoundFacebook(context: Context, callback: IJsonCallback) {
    // Binding is allowed only when the stored account type equals the guest type code. Any other
    // account type gets BOUND_FAILED with no sign-in attempt, and no beforeLoginCheck runs.
    if (IRuntimeConfig.require().accountType != LoginType.GUEST.typeCode) {
      callback.dispatchCallback(BusinessCode.BOUND_FAILED)
      return
    }
    if (IRuntimeConfig.require().systemConfig.facebookConfig == null) {
      callback.dispatchCallback(BusinessCode.THIRD_AUTHOR_CONFIG_EMPTY)
      return
    }
    LoginBusiness.signInFacebook(
            context, false,
            IRuntimeConfig.require().systemConfig.facebookConfig!!.clientId,
            IRuntimeConfig.require().systemConfig.facebookConfig!!.clientToken,
            object : IResultCallback<LoginRes> {
              override fun onCallback(
                      code: Int,
                      message: String,
                      result: IResult<LoginRes>?
              ) {
                // A successful bind does not touch sdkStatus; the result is only passed on.
                callback.dispatchCallback(code, message, result)
              }

            })
  }


  /**
   * Bind Google when logged in as a tourists
   *
   * @param context the Activity|Fragment|DeepActivity
   */
  fun guestBoundGoogle(context: Context, callback: IJsonCallback) {
    // Same guest-only rule as guestBoundFacebook, checked before the config so that a non-guest
    // gets BOUND_FAILED even when Google is not configured.
    if (IRuntimeConfig.require().accountType != LoginType.GUEST.typeCode) {
      callback.dispatchCallback(BusinessCode.BOUND_FAILED)
      return
    }
    if (IRuntimeConfig.require().systemConfig.googleConfig == null) {
      callback.dispatchCallback(BusinessCode.THIRD_AUTHOR_CONFIG_EMPTY)
      return
    }
    LoginBusiness.signInGoogle(
            context, false,
            IRuntimeConfig.require().systemConfig.googleConfig!!.clientId,
            object : IResultCallback<LoginRes> {
              override fun onCallback(
                      code: Int,
                      message: String,
                      result: IResult<LoginRes>?
              ) {
                callback.dispatchCallback(code, message, result)
              }

            }
    )
  }

  /**
   * Bind Google when logged in as a tourists; same as [guestBoundGoogle]
   *
   * @param context the Activity|Fragment|DeepActivity
   */
  fun guestBoundGoogleLegacy(context: Context, callback: IJsonCallback) {
    guestBoundGoogle(context, callback)
  }

  /**
   * Bind Google with One Key when logged in as a tourists
   *
   * @param context the Activity|Fragment|DeepActivity
   */
  fun guestBoundGoogleOneKey(context: Context, callback: IJsonCallback) {
    // Guest-only check first, then the config check, in the same order as the other bind methods.
    if (IRuntimeConfig.require().accountType != LoginType.GUEST.typeCode) {
      callback.dispatchCallback(BusinessCode.BOUND_FAILED)
      return
    }
    if (IRuntimeConfig.require().systemConfig.googleConfig == null) {
      callback.dispatchCallback(BusinessCode.THIRD_AUTHOR_CONFIG_EMPTY)
      return
    }
    LoginBusiness.signInGoogleOneKey(
            context, false,
            IRuntimeConfig.require().systemConfig.googleConfig!!.clientId,
            object : IResultCallback<LoginRes> {
              override fun onCallback(
                      code: Int,
                      message: String,
                      result: IResult<LoginRes>?
              ) {
                callback.dispatchCallback(code, message, result)
              }

            }
    )
  }


  /**
   * Bind line when logged in as a tourists
   *
   * @param context the Activity|Fragment|DeepActivity
   */
  fun guestBoundLine(context: Context, callback: IJsonCallback) {
    if (IRuntimeConfig.require().accountType != LoginType.GUEST.typeCode) {
      callback.dispatchCallback(BusinessCode.BOUND_FAILED)
      return
    }
    // The Line flow is keyed by channelId, so a null lineConfig is reported before the !!
    // dereference below.
    if (IRuntimeConfig.require().systemConfig.lineConfig == null) {
      callback.dispatchCallback(BusinessCode.THIRD_AUTHOR_CONFIG_EMPTY)
      return
    }
    LoginBusiness.signInLine(
            context, false,
            IRuntimeConfig.require().systemConfig.lineConfig!!.channelId,
            object : IResultCallback<LoginRes> {
              override fun onCallback(
                      code: Int,
                      message: String,
                      result: IResult<LoginRes>?
              ) {
                callback.dispatchCallback(code, message, result)
              }

            }
    )
  }


  /**
   * Login with random tourist id
   */

  fun guestLogin(callback: IJsonCallback) {
    // Defaults persistGuestId to true, so the persisted guest id is used unless the caller asks
    // otherwise.
    guestLogin(true, callback)
  }

  /**
   * Login with random tourist id
   *
   * @param persistGuestId Whether use persisted guest id, default *true*
   */

  fun guestLogin(persistGuestId: Boolean, callback: IJsonCallback) {
    if (!beforeLoginCheck(callback)) {
      return
    }
    // The persistGuestId choice is passed to prepareGuestLogin. As with the other logins,
    // sdkStatus changes only on a success code.
    LoginBusiness.prepareGuestLogin(persistGuestId, object : IResultCallback<LoginRes> {
      override fun onCallback(code: Int, message: String, result: IResult<LoginRes>?) {
        if (isSuccessCode(code)) {
          IRuntimeConfig.require().sdkStatus = SDKStatus.LOGINED
        }
        callback.dispatchCallback(code, message, result)
      }

    })
  }


  /**
   * Login with Line
   *
   * @param context the Activity|Fragment|DeepActivity
   */
  fun lineLogin(context: Context, callback: IJsonCallback) {
    if (!beforeLoginCheck(callback)) {
      return
    }
    // Checked after beforeLoginCheck, so a rejected login attempt is reported before any missing
    // Line config.
    if (IRuntimeConfig.require().systemConfig.lineConfig == null) {
      callback.dispatchCallback(BusinessCode.THIRD_AUTHOR_CONFIG_EMPTY)
      return
    }
    LoginBusiness.signInLine(
            context, true,
            IRuntimeConfig.require().systemConfig.lineConfig!!.channelId,
            object : IResultCallback<LoginRes> {
              override fun onCallback(
                      code: Int,
                      message: String,
                      result: IResult<LoginRes>?
              ) {
                if (isSuccessCode(code)) {
                  IRuntimeConfig.require().sdkStatus = SDKStatus.LOGINED
                }
                callback.dispatchCallback(code, message, result)
              }

            }
    )
  }

  /**
   * Query order status, it is proactive to query
   */
  fun orderQuery(cpOrderNo: String, callback: IJsonCallback) {
    // Calls the base-class implementation with a Boolean-typed callback and relays its outcome to
    // the JSON callback.
    super.orderQuery(cpOrderNo, object : IResultCallback<Boolean> {
      override fun onCallback(code: Int, message: String, result: IResult<Boolean>?) {
        callback.dispatchCallback(code, message, result)
      }

    })
  }

  /**
   * Query product check status
   */
  fun productCheck(productId: String, callback: IJsonCallback) {
    // Relays the base-class ProductConfigRes outcome unchanged.
    super.productCheck(productId, object : IResultCallback<ProductConfigRes> {
      override fun onCallback(
              code: Int,
              message: String,
              result: IResult<ProductConfigRes>?
      ) {
        callback.dispatchCallback(code, message, result)
      }

    })
  }

  /**
   * Fetch product detail with external provider
   *
   */
  fun productDetail(productId: String, callback: IJsonCallback) {
    // Works in two stages: the server's product config is fetched first, then its thirdProductId
    // and type are used to query Google Play for the localized price.
    PurchaseBusiness.fetchProductInfo(productId, object : IResultCallback<ProductConfigRes> {
      override fun onCallback(code: Int, message: String, result: IResult<ProductConfigRes>?) {
        // A first-stage failure is forwarded as is, and the store is never queried.
        if (isSuccessCode(code).not()) {
          callback.dispatchCallback(code, message, result)
          return
        }
        // Assumes that a success code always carries a non-null result with a config inside; if it
        // does not, the !! throws.
        val resp = result!!.result!!
        // Uses the application context from Utils.getApp() rather than any Activity, and converts
        // the server's product type to the Google product type.
        PurchaseBusiness.getGooglePurchase().queryProductDetail(
                Utils.getApp(),
                resp.thirdProductId,
                resp.productType.toGoogleProductType(),
                object : ICallback<ProductQueryResult> {
                  override fun onCallback(code: Int, message: String, detail: ProductQueryResult?) {
                    if (isSuccessCode(code)) {
                      // If productDetails is absent, the price comes from the older skuDetails
                      // object. Otherwise it comes from the one-time purchase offer, whose fields
                      // stay null when that offer is missing.
                      val config = if (null == detail?.productDetails) {
                        ProductLocalizeConfig(
                                detail!!.skuDetails!!.priceCurrencyCode,
                                detail.skuDetails!!.price,
                                detail.skuDetails!!.priceAmountMicros,
                        )
                      } else {
                        val offerDetail = detail.productDetails?.oneTimePurchaseOfferDetails
                        ProductLocalizeConfig(
                                offerDetail?.priceCurrencyCode,
                                offerDetail?.formattedPrice,
                                offerDetail?.priceAmountMicros,
                        )
                      }
                      // The caller receives the server config paired with the localized price. On
                      // a store failure only the code and message are sent, without
                      // ProductDetailRes.
                      callback.dispatchCallback(code, message, ProductDetailRes(resp, config))
                    } else callback.dispatchCallback(code, message)
                  }

                })
      }

    })
  }

  /**
   * Purchase a product
   *
   * @param cpOrderNo Order number
   * @param productId Product id
   * @param extra Extras
   */
  fun purchase(cpOrderNo: String, productId: String, extra: Map<String, Any>?, callback: IJsonCallback) {
    // A purchase needs a logged-in account, so the order is never created before a successful
    // login.
    if (!IRuntimeConfig.require().accountLogin) {
      callback.dispatchCallbackWithCode(BusinessCode.NOT_LOGIN)
      return
    }
    // order number and product id must not contain the reserved key word
    if (cpOrderNo.contains("\u03a9") || productId.contains("\u03a9")) {
      callback.dispatchCallback(BusinessCode.PARAMETER_INVALID.code, "${BusinessCode.PARAMETER_INVALID.message()}: key word >\u03a9<")
      return
    }
    // The extra map may be null and is passed to purchaseProduct as given; the Boolean result is
    // relayed to the caller.
    PurchaseBusiness.purchaseProduct(
            cpOrderNo,
            productId,
            extra,
            object : IResultCallback<Boolean> {
              override fun onCallback(
                      code: Int,
                      message: String,
                      result: IResult<Boolean>?
              ) {
                callback.dispatchCallback(code, message, result)
              }

            }
    )
  }

  companion object {
    /**
     * The lazy delegate creates the single instance on first access, with Kotlin's default
     * synchronized initialization. Because the constructor is private, every caller shares this
     * one object.
     */
    val instance by lazy { VoyageApi() }
  }
}
