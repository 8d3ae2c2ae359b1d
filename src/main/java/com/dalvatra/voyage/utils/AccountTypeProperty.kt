/*
 * Holds an Int whose every assignment, even an unchanged one, is written to globalSP under
 * "loginType".
 */
package com.dalvatra.voyage.utils

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class AccountTypeProperty(value: Int, val config: IRuntimeConfig) : ObservableProperty<Int>(value) {
    override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int){
        config.globalSP.put("loginType", newValue)
    }
}
