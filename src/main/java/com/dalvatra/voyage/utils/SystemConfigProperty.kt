/*
 * Holds a SystemConfigRes and writes each assignment to globalSP via writeObject under
 * "systemConfigRes", so later runs can restore it.
 */
package com.dalvatra.voyage.utils

import com.dalvatra.voyage.extend.writeObject
import com.dalvatra.voyage.model.SystemConfigRes
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class SystemConfigProperty(value: SystemConfigRes, val config: IRuntimeConfig) : ObservableProperty<SystemConfigRes>(value) {
    override fun afterChange(property: KProperty<*>, oldValue: SystemConfigRes, newValue: SystemConfigRes){
        config.globalSP.writeObject("systemConfigRes", newValue)
    }
}
