/*
 * Names the SDK's milestone events with a numeric id, a readable name and a flag that says whether
 * the event is uploaded.
 */
package com.dalvatra.voyage.enums

/**
 * Sdk各阶段，使用enum定义
 */
enum class SdkEvent(private val eventId: Int, private val eventName: String, private val uploadEvent: Boolean)
{
    /**
     * Ids are grouped by stage: tens for init, 100s for login, 200s for binding and 300s for
     * orders and payment. A failure id usually sits one below its matching success.
     */
    INIT_FAILED(10, "初始化失败", true),
    INIT_SUCCESS(11, "初始化成功", true),

    AAID_FAILED(20, "aaid获取失败", true),

    THIRD_LOGIN_AUTHOR_FAILED(110, "第三方登录授权失败", true),
    THIRD_LOGIN_AUTHOR_SUCCESS(111, "第三方登录授权成功", true),
    LOGIN_FAILED(120, "登录失败", true),
    LOGIN_SUCCESS(121, "登录成功", true),
    REGISTER_SUCCESS(122, "注册成功", true),

    THIRD_BOUND_AUTHOR_FAILED(210, "第三方绑定授权失败", true),
    THIRD_BOUND_AUTHOR_SUCCESS(211, "第三方绑定授权成功", true),
    BOUND_FAILED(212, "绑定失败", true),
    BOUND_SUCCESS(213, "绑定成功", true),

    CREATE_ORDER_FAILED(300, "创建订单失败", true),
    CREATE_ORDER_SUCCESS(301, "创建订单成功", true),
    PURCHASE_FAILED(310, "支付失败", true),
    PURCHASE_SUCCESS(311, "支付成功", true),

    /**
     * The two guest events are the only ones built with uploadEvent false, so isUploadEvent is
     * false for these alone.
     */
    GUEST_LOGIN_SUCCESS(10000024, "游客登录成功", false),
    GUEST_LOGIN_FAILED(10000025, "游客登录失败", false);

    fun getEventId() = eventId

    fun getEventName() = eventName

    val isUploadEvent: Boolean
        get() = uploadEvent

}
