/*
 * Lists the login methods with a numeric typeCode for each; LoginEventExtra.parse maps each one to
 * an event extra.
 */
package com.dalvatra.voyage.enums

enum class LoginType(val typeCode: Int)
{

    /**
     * 游客登录.
     */
    GUEST(1),

    /**
     * Facebook登录.
     */
    FACEBOOK(11),

    /**
     * Google登录.
     */
    GOOGLE(12),

    /**
     * Line登录.
     */
    LINE(13)
}
