/*
 * Holds a Boolean whose every assignment, even an unchanged one, is written to globalSP under
 * "external-document-key".
 */
package com.dalvatra.voyage.utils

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ExternalDocumentSelectedProperty(value: Boolean, val config: IRuntimeConfig) : ObservableProperty<Boolean>(value) {
    override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean){
        config.globalSP.put("external-document-key", newValue)
    }
}
