/*
 * Labels a login event as automatic or user-authorized and exposes the chosen value through
 * EventExtra.
 */
package com.dalvatra.voyage.enums

import com.dalvatra.voyage.api.EventExtra

enum class LoginModeEventExtra(private val extra:String, private val comment:String): EventExtra {

    AUTHOR_LOGIN("0","授权登录"),
    AUTO_LOGIN("1","自动登录");

    companion object {
        /**
         * true gives AUTO_LOGIN with extra "1", and false gives AUTHOR_LOGIN with extra "0".
         */
        fun parse(autoLogin:Boolean):LoginModeEventExtra
        {
            return if(autoLogin)
            {
                AUTO_LOGIN
            }
            else
            {
                AUTHOR_LOGIN
            }
        }
    }

    override fun extra(): String {
        return extra
    }

    override fun comment(): String {
        return comment
    }
}
