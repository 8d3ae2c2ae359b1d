/*
 * Holds the nullable LoginRes and writes each assignment, including null, to globalSP via
 * writeObject under "BoomLoginRes".
 */
package com.dalvatra.voyage.utils

import com.dalvatra.voyage.extend.writeObject
import com.dalvatra.voyage.model.LoginRes
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class LoginResProperty(value: LoginRes?, val config: IRuntimeConfig) : ObservableProperty<LoginRes?>(value) {
    override fun afterChange(property: KProperty<*>, oldValue: LoginRes?, newValue: LoginRes?){
        config.globalSP.writeObject("BoomLoginRes", newValue)
    }
}
