/*
 * Turns a login type into the extra string and comment sent with login events through EventExtra.
 */
package com.dalvatra.voyage.enums

import com.dalvatra.voyage.api.EventExtra

enum class LoginEventExtra(private val extra:String,private val comment:String):EventExtra {

    /**
     * No LoginType maps to CONTINUE_LOGIN, so parse never returns it and callers must use it
     * directly.
     */
    CONTINUE_LOGIN("-1","注销冷静期继续登录"),
    GUEST("1","游客登录"),
    GOOGLE("2","google"),
    FACE_BOOK("3","facebook"),
    LINE("4","line")
    ;

    companion object {

        fun parse(loginType: LoginType):LoginEventExtra
        {
            // The when covers every LoginType, so adding a new type breaks compilation until a
            // branch is added. For example, FACEBOOK (typeCode 11) maps to extra "3".
            return when(loginType)
            {
                LoginType.GUEST->
                {
                    GUEST
                }
                LoginType.FACEBOOK->
                {
                    FACE_BOOK
                }

                LoginType.GOOGLE->
                {
                    GOOGLE
                }
                LoginType.LINE->
                {
                    LINE
                }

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
