package com.dalvatra.voyage.enums

/**
 * Declared in lifecycle order; LOGINED is only meaningful after INITIALIZED.
 */
enum class SDKStatus
{

    /**
     * SDK UnInitialized.
     * SDK未初始化
     */
    UNINITIALIZED,

    /**
     * SDK Initializing
     * 初始化中
     */
    INITIALIZING,

    /**
     * SDK initialize successfully.
     * 初始化成功
     */
    INITIALIZED,

    /**
     * User login successfully.
     * 用户登录成功
     */
    LOGINED
}
