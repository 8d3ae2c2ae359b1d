/*
 * Keeps one thread-safe map of request headers and signs a copy of it for each outgoing request.
 * The copy keeps only non-empty entries and gets a fresh nonce and timestamp. Its entries are
 * sorted by key and joined as key=value pairs, and that string goes through
 * encodeHmacSha1UrlEncoded to make the signature. Callers fill the shared map through the setters.
 * intercept and getHeaderJson each sign a private copy, so the nonce, timestamp and signature are
 * never written back to the shared map.
 */
package com.dalvatra.voyage.net

import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.GsonUtils
import com.dalvatra.voyage.extend.encodeHmacSha1UrlEncoded
import com.dalvatra.voyage.utils.IRuntimeConfig
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.util.LinkedHashMap
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

class HeaderInterceptor : Interceptor {
    private fun addHeader(builder: Request.Builder, headers: Map<String, String>) {
        for (key in headers.keys) {
            val value = headers[key]
            // Empty values are skipped, so they never reach the request.
            if (value.isNullOrEmpty()) continue
            builder.addHeader(key, value)
        }
    }

    private fun generateSign(headers: MutableMap<String, String>) {
        // The nonce lies between 0 and Int.MAX_VALUE, excluding the top value. Because both values
        // are signed, two calls almost always give different signatures.
        headers["voyage-nonce"] = Random.nextInt(Int.MAX_VALUE).toString()
        headers["voyage-timestamp"] = System.currentTimeMillis().toString()
        // The TreeMap sorts keys in natural String order, so the signed string does not depend on
        // the order in which headers were added.
        val paramMap = TreeMap<String, String>()
        for (key in headers.keys) {
            val value = headers[key]
            if (value.isNullOrEmpty()) continue
            paramMap[key] = value
        }
        val sign = getSign(paramMap)
        headers["voyage-signature"] = sign.encodeHmacSha1UrlEncoded()
    }

    private fun getSign(map: TreeMap<String, String>): String {
        val builder = StringBuilder()
        for (key in map.keys) {
            builder.append("$key=${map[key]}&")
        }
        // This drops the trailing &: {a=1, b=2} builds a=1&b=2&, which becomes a=1&b=2. The map is
        // never empty here, because generateSign always adds the nonce and timestamp first.
        return builder.toString().substring(0, builder.toString().length - 1)
    }

    /**
     * 需要独立设置的请求头
     */
    private fun independentHeader(): Map<String, String> {
        // A new LinkedHashMap lets generateSign change the copy without touching the shared map,
        // and it is what makes the later cast to MutableMap succeed.
        val copyMap: MutableMap<String, String> = LinkedHashMap()
        for (key in headers.keys()) {
            val value = headers[key]
            if (value.isNullOrEmpty()) continue
            copyMap[key] = value
        }
        return copyMap
    }

    /**
     * 添加某一个请求头
     */
    fun addHeader(key: String, value: String) {
        headers[key] = value
    }

    /**
     * 添加token请求头
     */
    fun addToken(token: String) {
        // An empty token leaves any earlier token header in place.
        if (token.isNotEmpty()) {
            headers["voyage-client-token"] = token
        }
    }

    /**
     * 获取独立设置的请求头参数Json格式
     */
    fun getHeaderJson(): String {
        val copyMap = independentHeader()
        generateSign(copyMap as MutableMap<String, String>)
        return GsonUtils.toJson(copyMap)
    }

    /**
     * 删除某一个请求头
     */
    fun removeHeader(key: String) {
        headers.remove(key)
    }

    /**
     * 删除请求头中的token
     */
    fun removeToken() {
        headers.remove("voyage-client-token")
    }

    /**
     * 设置请求头
     */
    fun setBaseHeaders() {
        headers["voyage-app-id"] = IRuntimeConfig.require().appId
        headers["voyage-signature-method"] = "HMAC-SHA1"
        headers["voyage-version"] = "1.0.5"
        //1 安卓
        headers["voyage-client-ptype"] = "1"
        headers["voyage-client-ua"] = System.getProperty("http.agent") ?: ""
        headers["voyage-client-source"] = IRuntimeConfig.require().channel
    }

    fun setBaseHeadersAfterAgreePolicy() {
        headers["voyage-client-uuid"] = IRuntimeConfig.require().uuid
        headers["voyage-client-model"] = DeviceUtils.getModel()
    }

    /**
     * The ConcurrentHashMap lets other threads change headers while a request is copying them.
     */
    private val headers = ConcurrentHashMap<String, String>()

    override fun intercept(chain: Interceptor.Chain) = chain.request().newBuilder().run {
        val copyMap = independentHeader()
        generateSign(copyMap as MutableMap<String, String>)
        addHeader(this, copyMap)
        chain.proceed(build())
    }
}
