/*
 * Loads a properties file from the classpath path /assets/<name> once per name and caches each
 * instance in a static map. Later getInstance calls with the same name reuse the already-loaded
 * Properties. Lookups either return one value, logging it, or join several values in argument
 * order.
 */
package com.dalvatra.lib.util;


import androidx.collection.SimpleArrayMap;

import com.blankj.utilcode.util.StringUtils;
import com.dalvatra.lib.log.ILogger;

import java.io.InputStream;
import java.util.Properties;

/**
 * 管理配置文件
 */

public class ConfigUtil {

    private static final SimpleArrayMap<String, ConfigUtil> CONFIG_MAP = new SimpleArrayMap<>();

    private Properties properties;

    private ConfigUtil(String propertiesName) {
        init(propertiesName);
    }

    public static ConfigUtil getInstance() {
        return getInstance("config.properties");
    }

    public static ConfigUtil getInstance(String propertiesName) {
        // Null, empty or whitespace-only names fall back to the default file, so they share its
        // cached instance.
        if (StringUtils.isSpace(propertiesName)) {
            propertiesName = "config.properties";
        }

        ConfigUtil configUtil = CONFIG_MAP.get(propertiesName);
        if (configUtil == null) {
            configUtil = new ConfigUtil(propertiesName);
            CONFIG_MAP.put(propertiesName, configUtil);
        }
        return configUtil;
    }

    private void init(String propertiesName) {
        properties = new Properties();
        try {
            // A missing resource or read error is only logged and leaves properties empty. The
            // instance is still cached, so that name is never loaded again.
            try (InputStream in = ConfigUtil.class.getResourceAsStream("/assets/" + propertiesName)) {
                properties.load(in);
            }
        } catch (Exception e) {
            ILogger.getLogger(ILogger.UTIL_MODULE).warn(e.toString());
        }
    }

    /**
     * 通过key获取value
     * @param key
     * @return
     */
    public String getProp(String key) {
        if (properties.containsKey(key)) {
            String property = properties.getProperty(key);
            ILogger.getLogger(ILogger.UTIL_MODULE).info(property);
            return property;
        }
        return null;
    }

    /**
     * 按顺序拼接多个key对应的value，不存在的key跳过
     * @param keys
     * @return
     */
    public String getProp(String... keys) {
        // A single-key call such as getProp("a") binds to the one-argument overload, which returns
        // null on a miss. This varargs form returns an empty string when no key is found.
        StringBuilder builder = new StringBuilder();
        for (String key : keys) {
            if (properties.containsKey(key)) {
                builder.append(properties.getProperty(key));
            }
        }
        return builder.toString();
    }

}
