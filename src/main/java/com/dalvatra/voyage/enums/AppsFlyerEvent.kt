/*
 * Maps each tracked milestone, such as login, role creation, registration or purchase, to the
 * event name string held in eventName.
 */
package com.dalvatra.voyage.enums

/**
 * AppsFlyer 枚举
 */
enum class AppsFlyerEvent(val eventName: String)
{

    INSTALL("af_install"),

    /**
     * 登陆成功事件
     */
    LOGIN("af_login"),

    /**
     * 创建角色成功
     */
    CREATE_ROLE("af_create_charactar"),

    REGISTER_NEW("af_new_registration"),

    REGISTER_COMPLETE("af_complete_registration"),

    /**
     * 购买事件
     */
    PURCHASE("af_purchase");
}
