/*
 * Lists the server endpoints, each as a path with its HTTP method, and exposes them to the net
 * library through the HttpInterface getters. The entries cover platform status and init, recharge
 * products and orders, account security and login, data reporting, and anti-addiction. Every entry
 * reports isFullUrl as false. HttpHolder sets the host to the domain followed by voyage/.
 */
package com.dalvatra.voyage.net

import com.dalvatra.lib.net.enums.NetRequestEnum
import com.dalvatra.lib.net.enums.NetRequestEnum.GET
import com.dalvatra.lib.net.enums.NetRequestEnum.POST
import com.dalvatra.lib.net.model.HttpInterface

/**
 * fullUrl defaults to false, and every entry also passes it explicitly.
 */
enum class WebUrl(private val url: String, private val requestType: NetRequestEnum, private val fullUrl: Boolean = false) : HttpInterface {
    //从服务端获取平台当前状态
    SYSTEM_STATUS("system/status", GET, fullUrl = false),
    //客户端初始化指定平台配置
    INIT_ANDROID("client/init/android", GET, fullUrl = false),
    //客户端初始化指定配置信息
    INIT_CONFIG("client/init/config", GET, fullUrl = false),
    //支付中心获取支付商城商品列表
    RECHARGE_GOODS_INFO("client/recharge/product/info", GET, fullUrl = false),
    //支付中心支付商品可用校验
    RECHARGE_GOODS_CHECK("client/recharge/product/check", GET, fullUrl = false),
    //创建订单
    RECHARGE_ORDER_CREATE("client/recharge/order/create", POST, fullUrl = false),
    //Google支付结果校验
    RECHARGE_GOOGLE_VERIFY("client/recharge/google/verify", POST, fullUrl = false),
    //支付中心订单状态查询
    RECHARGE_ORDER_QUERY("client/recharge/order/query", GET, fullUrl = false),
    //支付中心订单状态查询
    RECHARGE_ORDER_QUERY_BY_VOYAGE("client/recharge/orderNo/query", GET, fullUrl = false),

    //校验账号是否有效
    SECURITY_ACTIVATE("client/security/activate", GET, fullUrl = false),
    //获取验证码
    SECURITY_VERIFICATION_CODE("client/security/verificationCode", GET, fullUrl = false),
    //获取用户信息
    SECURITY_USER_INFO("client/security/userInfo", GET, fullUrl = false),
    //登出接口
    SECURITY_LOGOUT("client/security/logout", POST, fullUrl = false),
    //绑定游客账号Google信息
    SECURITY_GUEST_BOUND_GOOGLE("client/security/guest/bound/google", POST, fullUrl = false),
    //绑定游客账号Facebook信息
    SECURITY_GUEST_BOUND_FACEBOOK("client/security/guest/bound/facebook", POST, fullUrl = false),
    //绑定游客账号Line信息
    SECURITY_GUEST_BOUND_LINE("client/security/guest/bound/line", POST, fullUrl = false),
    //校验游客账号信息
    SECURITY_GUEST_CHECK("client/security/guest/check", POST, fullUrl = false),
    //游客登陆
    SECURITY_GUEST_LOGIN("client/security/guest/login", POST, fullUrl = false),


    //google 账号登录
    GOOGLE_LOGIN("client/security/login/google", POST, fullUrl = false),
    //facebook 账号登录
    FACEBOOK_LOGIN("client/security/login/facebook", POST, fullUrl = false),
    //line 账号登录
    LINE_LOGIN("client/security/login/line", POST, fullUrl = false),
    //登录接口
    SECURITY_LOGIN("client/security/login", POST, fullUrl = false),
    /**
     * LOGOUT_CHECK and LOGOUT_COMPLETE sit under client/security/logout, next to SECURITY_LOGOUT,
     * and like it they use POST.
     */
    LOGOUT_CHECK("client/security/logout/check", POST, fullUrl = false),
    LOGOUT_COMPLETE("client/security/logout/complete", POST, fullUrl = false),

    CONTINUE_LOGIN("/client/security/login/continue", POST, fullUrl = false),

    /**
     * POST_DATA is the plain client/data path, and UPDATE_ROLE_INFO posts under it at
     * client/data/roleInfo.
     */
    POST_DATA("client/data", POST, fullUrl = false),

    //    角色信息上报接口
    UPDATE_ROLE_INFO("client/data/roleInfo", POST, fullUrl = false),

    /**
     * ANTI_ADDICTION_REMAIN is a GET and ANTI_ADDICTION_ACTIVE is a POST, both under
     * client/antiAddiction.
     */
    ANTI_ADDICTION_REMAIN("client/antiAddiction/remain", GET, fullUrl = false),

    ANTI_ADDICTION_ACTIVE("client/antiAddiction/active", POST, fullUrl = false);

    /**
     * These getters return the constructor values unchanged. The semicolon after the last entry is
     * what Kotlin requires before enum members.
     */
    override fun getRequestMethod(): NetRequestEnum = requestType

    override fun getUrl(): String = url

    override fun isFullUrl(): Boolean = fullUrl
}
