package com.dalvatra.voyage.utils

import java.util.Properties

class PropertiesUtils private constructor(propertiesName: String) {

    companion object {
        /**
         * One instance per properties name, kept for the process lifetime; the map is not
         * synchronized, so concurrent first calls may each build an instance.
         */
        private val instances: MutableMap<String, PropertiesUtils> = LinkedHashMap()

        fun requireInstance(propertiesName: String): PropertiesUtils {
            return instances.getOrPut(propertiesName) { PropertiesUtils(propertiesName) }
        }
    }

    private val properties: Properties = Properties()

    init {
        // Loads from the classpath path "/assets/<name>" and closes the stream; a missing resource
        // yields a null stream and construction fails.
        PropertiesUtils::class.java.getResourceAsStream("/assets/$propertiesName").use { properties.load(it) }
    }

    /**
     * 获取properties的key值
     * @param key String
     * @return String?
     */
    fun getProperty(key: String): String? {
        // The containsKey check means a key present only in Properties defaults is still reported
        // as absent.
        if (properties.containsKey(key)) {
            return properties.getProperty(key)
        }
        return null
    }

    /**
     * 获取properties没有 null 的 key值，如果key值不存在会抛出异常
     * @param key String
     * @return String
     */
    fun getRequiredProperty(key: String): String {
        // Throws NullPointerException when the key is absent.
        return getProperty(key)!!
    }
}
