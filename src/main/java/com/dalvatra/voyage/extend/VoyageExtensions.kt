/*
 * Shared helpers for the voyage module, grouped around code-to-enum conversion, hashing and
 * request signing, request parameter building, Google purchase identifier parsing, Gson decoding
 * into Response, and preference storage. Several helpers call IRuntimeConfig.require(), so the
 * runtime configuration must already be set up before they run. Preferences are split into a
 * per-user store keyed by openId and a global store.
 */
package com.dalvatra.voyage.extend

import android.util.Base64
import android.view.View

import com.android.billingclient.api.Purchase
import com.blankj.utilcode.util.ConvertUtils
import com.blankj.utilcode.util.EncryptUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.SPUtils
import com.dalvatra.lib.log.ILogger
import com.dalvatra.lib.net.request.RequestParams
import com.dalvatra.lib.purchase.google.GoogleProductType
import com.dalvatra.lib.util.IOUtils
import com.dalvatra.voyage.VoyageConstants
import com.dalvatra.voyage.enums.BusinessCode
import com.dalvatra.voyage.enums.LoginType
import com.dalvatra.voyage.model.PurchaseCPRecord
import com.dalvatra.voyage.model.PurchaseRecord
import com.dalvatra.voyage.model.response.Response
import com.dalvatra.voyage.utils.IRuntimeConfig

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.URLEncoder

/**
 * 0 maps to CONSUME and 1 to SUBSCRIBE; any other value throws IllegalArgumentException.
 */
fun Int.toGoogleProductType(): GoogleProductType = when (this) {
    0 -> GoogleProductType.CONSUME
    1 -> GoogleProductType.SUBSCRIBE
    else -> throw IllegalArgumentException("unknow product type: $this")
}

/**
 * 根据openId获取对应用户的SPUtils
 */
val userPreferences: SPUtils
    get() = SPUtils.getInstance(IRuntimeConfig.require().openId)

/**
 * Returns whatever GsonUtils produces for the class; no error handling is added here.
 */
fun <T> String.fromJson2(clazz: Class<T>): T? {
    return GsonUtils.fromJson(this, clazz)
}

/**
 * http加密策略为hmacSha1Digest,key为appKey，Base64不换行编码，再urlEncode
 */
fun String.encodeHmacSha1UrlEncoded(): String {
    // Base64 without line breaks keeps the signature on one line. URL encoding then escapes the
    // '+', '/' and '=' characters that Base64 can emit. The receiver is read as UTF-8 bytes.
    val encodeToString = Base64.encodeToString(
        EncryptUtils.encryptHmacSHA1(
            toByteArray(),
            IRuntimeConfig.require().appKey.toByteArray()
        ), Base64.NO_WRAP
    )
    return URLEncoder.encode(encodeToString, "utf-8")
}

fun String.md5Hex(isUpperCase: Boolean = false): String {
    // A 16-byte digest gives 32 hex characters, lowercase unless isUpperCase is set.
    return ConvertUtils.bytes2HexString(EncryptUtils.encryptMD5(toByteArray()), isUpperCase)
}

fun Map<String, Any>.toQueryString() : String {
    // Each entry adds a leading '&', and substring(1) drops the first one: {a=1, b=2} builds
    // "&a=1&b=2" and returns "a=1&b=2". Values are not URL-encoded.
    var keyValueStr = ""
    for (entry in entries) {
        keyValueStr = "$keyValueStr&${entry.key}=${entry.value}"
    }
    return keyValueStr.substring(1)
}

/**
 * 根据code查找对应的LoginType
 */
fun findByCode(code: Int): LoginType {
    // first() throws NoSuchElementException when no LoginType has this typeCode.
    return LoginType.values().filter { code == it.typeCode }.first()
}

/**
 * 公共参数
 */
fun createCommonParams(): RequestParams {
    val params = RequestParams()
    // Both values are read from the runtime config at call time, so each new RequestParams
    // reflects the current config.
    params.put("aaid", IRuntimeConfig.require().aaid)
    params.put("androidId", IRuntimeConfig.require().androidId)
    return params
}

fun isSuccessCode(code: Int): Boolean = BusinessCode.SUCCESS.code == code

/**
 * 解析profile id
 * @return PurchaseRecord对象
 */
fun Purchase.parseProfileRecord(): PurchaseRecord? {
    // Returns null for missing identifiers or a missing or empty profile id. Only a non-empty id
    // reaches PurchaseRecord.parse.
    accountIdentifiers?.obfuscatedProfileId?.let { str ->
        if (str.isEmpty()) return null
        return PurchaseRecord.parse(accountIdentifiers!!.obfuscatedProfileId!!)
    }
    return null
}

/**
 * 解析cp record
 * @return PurchaseCPRecord对象
 */
fun Purchase.parseCpRecord(): PurchaseCPRecord? {
    // Same rules as parseProfileRecord, applied to the account id.
    accountIdentifiers?.obfuscatedAccountId?.let { str ->
        if (str.isEmpty()) return null
        return PurchaseCPRecord.parse(accountIdentifiers!!.obfuscatedAccountId!!)
    }
    return null
}

/**
 * 根据json字符串转换
 */
fun <T> String.fromJsonResponse(clazz: Class<T>): Response<T> {
    // Builds the parameterized type Response<clazz> so Gson fills result with clazz instances
    // rather than generic maps.
    return GsonUtils.fromJson(this, GsonUtils.getType(Response::class.java, clazz))
}

/**
 * 可以写入bean,list...任意类型
 */
fun <T> SPUtils.writeObject(key: String, obj: T) {
    // Uses Java serialization and stores the result as Base64 text, so obj must be Serializable.
    // An IOException is logged, and the previous value under key stays in place.
    var oos: ObjectOutputStream? = null
    val baos = ByteArrayOutputStream()
    try {
        oos = ObjectOutputStream(baos)
        oos.writeObject(obj) // 把对象写到流里
        val object2String = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
        put(key, object2String)
    } catch (e: IOException) {
        ILogger.getLogger(VoyageConstants.TAG).warn("save object value with key: $key error", e)
    } finally {
        IOUtils.close(baos)
        IOUtils.close(oos)
    }
}

fun <T> SPUtils.readObject(key: String): T? {
    val stringValue = getString(key)
    // A missing or empty entry returns null without logging.
    if (stringValue == null || stringValue.isEmpty()) return null
    var bais: ByteArrayInputStream? = null
    var ois: ObjectInputStream? = null
    try {
        // 待读取对象
        val base64Bytes = Base64.decode(stringValue.toByteArray(), Base64.DEFAULT)
        bais = ByteArrayInputStream(base64Bytes)
        ois = ObjectInputStream(bais)
        // Unchecked cast: a stored object of another type is only detected where the caller uses
        // it.
        return ois.readObject() as T
    } catch (e: Exception) {
        // Any decoding or deserialization error is logged and falls through to the null return
        // below.
        ILogger.getLogger(VoyageConstants.TAG).warn("read object value error", e)
    } finally {
        IOUtils.close(bais)
        IOUtils.close(ois)
    }
    ILogger.getLogger(VoyageConstants.TAG).warn("read null object with key: $key")
    return null
}

fun ByteArray.md5Hex(isUpperCase: Boolean = false): String {
    return ConvertUtils.bytes2HexString(EncryptUtils.encryptMD5(this), isUpperCase)
}

/**
 * Shared by all users, unlike userPreferences, which is keyed by openId.
 */
val globalPreferences: SPUtils
    get() = SPUtils.getInstance("universalConfig")

fun View.setVisible(visible: Boolean) {
    // Hiding uses GONE, so the view also gives up its layout space.
    this.visibility = if (visible) View.VISIBLE else View.GONE
}
