/*
 * Supplies the extra value and descriptive comment attached to payment events through EventExtra.
 * GOOGLE is its only entry.
 */
package com.dalvatra.voyage.enums

import com.dalvatra.voyage.api.EventExtra

/**
 * GooglePay 事件公共 extra
 */
enum class GooglePayEventExtra(private val extra: String, private val comment: String): EventExtra
{
    GOOGLE("1", "google支付"),;


    override fun extra(): String
    {
        return extra
    }

    override fun comment(): String
    {
        return comment
    }
}
