/*
 * Reads one Android system property by name, using reflection on SystemProperties loaded through
 * the context's class loader. It returns null instead of throwing on any failure.
 */
package com.dalvatra.voyage.utils

import android.content.Context
import java.lang.reflect.Method

object SystemPropertyReader {
    fun getSystemProperty(context: Context, property: String): String? {
        return try {
            val loader: ClassLoader = context.classLoader
            /** System Properties的全类名  */
            val className = "android.os.SystemProperties"
            val systemPropertiesClass: Class<*> = loader.loadClass(className)
            /** 参数类型  */
            val paramTypes: Array<Class<*>?> = arrayOfNulls(1)
            paramTypes[0] = String::class.java
            // get is looked up with a single String parameter and invoked statically, with the
            // property name as its only argument.
            val getMethod: Method = systemPropertiesClass.getMethod("get", *paramTypes)
            val params: Array<Any?> = arrayOfNulls(1)
            params[0] = property
            getMethod.invoke(systemPropertiesClass, *params) as String?
        } catch (e: Exception) {
            null
        }
    }
}
