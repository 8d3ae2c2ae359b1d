package com.dalvatra.voyage.utils

import com.blankj.utilcode.util.MetaDataUtils

/**
 * The metadata is read from the app's manifest through MetaDataUtils.
 */
internal object IMetadataUtils {

    /**
     * 注意，部分 key 对应的 value 是带前缀的，例如：
     *
     *
     * ```xml
     * <meta-data
     * android:name="voyage_appsflyer_key"
     * android:value="voyage-value:XXX"/>
     * ```
     * 我们暂定前缀为：**`voyage-value:`**，总共 13 个字符。所以去除 AppsFlyer KEY 前面这部分内容，
     * 取值需要这样：
     * ```java
     * String appsFlyerKey = IMetadataUtils.getValue(IMetadataUtils.APPSFLYER_KEY)
     * ```
     */
    const val APPSFLYER_KEY = "voyage_appsflyer_key"

    /** 注意，此处的前缀长度为 13，每一处均要使用相同的长度，如果后续更换前缀，请修改所有使用到的地方 */
    private const val META_DATA_PREFIX = "voyage-value:"

    /**
     * 获取 AndroidManifest.xml 文件里面配置的 meta-data
     *
     * @param key meta-data 的 key
     *
     * @return 获取到的 value 值。如果 value 值不存在前缀，则原样返回；如果存在前缀，则会去除对应前缀
     */
    fun getValue(key: String): String {
        // metaValue 可能前面需要会有前缀，但存在不同场景下的 meta-data 可能并没有这样的前缀，
        // 所以此处会判断 metaValue 是不是以 META_DATA_PREFIX 开头，如果是，则去除该前缀
        val metaData = MetaDataUtils.getMetaDataInApp(key)
        // The prefix is 13 characters, so "voyage-value:abc" returns "abc". A value without the
        // prefix, such as "abc", is returned as is.
        return if (metaData.startsWith(META_DATA_PREFIX)) metaData.substring(META_DATA_PREFIX.length) else metaData
    }
}
