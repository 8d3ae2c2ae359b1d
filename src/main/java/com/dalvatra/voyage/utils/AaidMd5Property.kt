/*
 * Holds a String whose every assignment, even an unchanged one, is written to globalSP under
 * "aaidMD5".
 */
package com.dalvatra.voyage.utils

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class AaidMd5Property(value: String, val config: IRuntimeConfig) : ObservableProperty<String>(value) {
    override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String){
        config.globalSP.put("aaidMD5", newValue)
    }
}
