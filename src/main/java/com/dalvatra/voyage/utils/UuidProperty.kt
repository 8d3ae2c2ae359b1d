/*
 * Holds a String whose every assignment, even an unchanged one, is written to globalSP under
 * "uuid".
 */
package com.dalvatra.voyage.utils

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class UuidProperty(value: String, val config: IRuntimeConfig) : ObservableProperty<String>(value) {
    override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String){
        config.globalSP.put("uuid", newValue)
    }
}
