/*
 * Lists server and SDK result codes, each with a string resource that message() turns into
 * localized text. SUCCESS is 0, most failures are negative, and the last two entries use positive
 * values.
 */
package com.dalvatra.voyage.enums

import com.blankj.utilcode.util.Utils
import com.dalvatra.lib.voyage.R

/**
 * 后台结果码
 */
enum class BusinessCode(val code: Int, private val strRes: Int = 0)
{
    /**
     * 调用成功
     */
    SUCCESS(0, R.string.code_success),

    /**
     * 签名校验失败，打包包名不合法或校验失败
     */
    INIT_FAILED_PACKAGE_SIGNATURE(-500, R.string.code_init_failed_signature),

    /**
     * 接口报错，获取配置时请求接口失败
     */
    INIT_FAILED_GET_CONFIG(-501, R.string.code_init_failed_config),

    /**
     * 如果调用时，已经初始化过一次，本次初始化直接失败，避免重复初始化sdk
     */
    INIT_DUPLICATE(-1000, R.string.code_init_failed_duplicate),

    /**
     * 如果调用时，未初始化，初始化成功之前出现
     */
    NOT_INITIALIZED(-1001, R.string.code_not_initialized),

    /**
     * 如果调用时，未登陆,登陆token无效
     */
    NOT_LOGIN(-1002, R.string.code_not_login),

    /**
     * 初始化时，账号未提供AF data，或未提供正确的AFKey，如果开启了AF统计的功能
     */
    LACK_APPSFLYER_CONFIG(-1003, R.string.code_lack_appsflyer_key),

    /**
     *如果调用时，添加默认值
     */
    RETURN_DATA_ERROR(-1100,R.string.code_return_data_error),

    /**
     * 初始化失败，请求接口异常或者逻辑处理异常时添加
     */
    INIT_FAILED(-2001, R.string.code_init_failed),

    /**
     * 登陆失败,登陆已处成功
     */
    ALREADY_LOGIN(-2004, R.string.code_already_login),

    /**
     * 当第三方登陆成功之后，回执token为空的时候
     */
    LOGIN_FAILED_EMPTY_TOKEN(-2007, R.string.code_no_login_token),
    /**
     * Has no doc comment of its own, but its text still comes from code_login_failed through
     * message(), like every other entry.
     */
    LOGIN_FAILED(-2008, R.string.code_login_failed),

    /**
     * 当第三方登陆的参数为空或不完整时候
     */
    THIRD_AUTHOR_CONFIG_EMPTY(-2013, R.string.code_lack_third_config),

    /**
     * 当使用google平台登陆的时候，暂时不支持账号密码的方式授权登陆
     */
    UNSUPPORT_GOOGLE_PASSWORD(-2014, R.string.code_un_support_google_pwd),

    /**
     * 当用户绑定失败时候
     */
    BOUND_FAILED(-2015, R.string.code_bound_failed),

    /**
     * 登入或绑定时,web窗口被关闭
     */
    WINDOW_WAS_CLOSED(-2100, R.string.code_window_closed),

    /**
     * 用户在创建定单失败，玩家请求支付的时候，点击了关闭按钮时添加
     */
    USER_CLOSE_PURCHASE(-4001, R.string.code_user_close_purchase),

    /**
     * 当调用SDK的方法请求支付时候,未提供参数或者参数不完整时
     */
    PARAMETER_INVALID(-4002, R.string.code_parameter_invalid),

    /**
     * 点击注销时，弹窗，如果用户点击了退出则添加
     */
    ACCOUNT_CANCEL_CLOSING_CONFIRM(30037, R.string.code_quit_close_account),

    /**
     *购买已确认订单
     */
    PURCHASE_ALREADY_VERIFIED(90100, R.string.code_order_already_purchased);

    /**
     * 获取当前值对应的描述信息
     *
     * @return 描述
     */
    fun message(): String
    {
        // strRes defaults to 0, so an entry built without a resource gets an empty string instead
        // of a lookup. Every entry here passes one, so this only matters for entries added later.
        return if (strRes <= 0)
        {
            ""
        } else
        {
            // The text is looked up at call time, so the same code can give different text after
            // the app's locale changes.
            Utils.getApp().getString(strRes)
        }
    }

}
