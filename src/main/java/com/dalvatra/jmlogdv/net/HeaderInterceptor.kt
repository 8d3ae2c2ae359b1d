/*
 * Adds a set of norredex-* headers to each outgoing OkHttp request and signs them. Values come
 * from device settings, the private "jmlogdvConfig" preferences, the JMNorredexManger singleton
 * and the mutable uid, logDate and logTaskId fields. Every header that is sent, except the
 * signature, is also copied into a sorted map. The sorted pairs are joined as "key=value&…" and
 * HMAC-SHA1 signed with the manager's secret key. The result is Base64 and URL encoded and added
 * last as norredex-sign. OkHttpUtil's client registers the single shared instance, so values set
 * on these fields apply to all of that client's later requests.
 */
package com.dalvatra.jmlogdv.net

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.util.Base64
import app.holder.InstanceHolder
import app.norredex.util.FileUploadUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.Utils
import com.dalvatra.jmlogdv.JMNorredexManger
import java.net.URLEncoder
import java.util.Random
import java.util.TreeMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * OkHttp interceptor that adds the norredex-* headers to every request and signs them with HMAC-SHA1
 * under the manager's secret key.
 */
class HeaderInterceptor : Interceptor {
    /**
     * One instance is created lazily under a lock, so every caller that reads instance shares the
     * same uid, logDate and logTaskId.
     */
    companion object {
        val instance: HeaderInterceptor by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            HeaderInterceptor()
        }
    }

    /**
     * uid and logDate are read on every request, and a null or empty value leaves the header out
     * of both the request and the signed string.
     */
    var uid: String? = null
    var logDate: String? = null
    /**
     * The header is added only when this is non-null, so a task id of 0 is still sent as "0".
     */
    var logTaskId: Long? = null
    override fun intercept(chain: Interceptor.Chain): Response {

        val builder = chain.request().newBuilder()
        if (builder != null) {
            // The TreeMap sorts keys in natural String order, so the signed string does not depend
            // on the order of the putHeader calls below.
            val headerMap = TreeMap<String, String>()
            putHeader(
                builder,
                "norredex-androidId",
                Settings.System.getString(Utils.getApp().contentResolver, Settings.System.ANDROID_ID),
                headerMap
            )
            putHeader(builder, "norredex-appId", JMNorredexManger.instance.appId, headerMap)
            val context = Utils.getApp()
            // If the lookup fails or versionName is null, the result is "", and putHeader then
            // drops the header.
            val versionName = try {
                val packageInfo = context.packageManager.getPackageInfo(
                        context.packageName, 0
                    )
                packageInfo.versionName ?: ""
            } catch (e: Exception) {
                e.printStackTrace()
                ""
            }
            putHeader(builder, "norredex-appVersion", versionName, headerMap)
            // Keys missing from these preferences default to "", so their headers are skipped
            // rather than sent empty.
            val jmlogdvConfig = Utils.getApp().getSharedPreferences(
                "jmlogdvConfig", Context.MODE_PRIVATE
            )
            putHeader(builder, "norredex-deviceId", jmlogdvConfig.getString("deviceId", ""), headerMap)
            putHeader(builder, "norredex-imei", jmlogdvConfig.getString("imei", ""), headerMap)
            putHeader(builder, "norredex-logDate", logDate, headerMap)
            putHeader(builder, "norredex-model", Build.MODEL, headerMap)
            putHeader(builder, "norredex-netType", NetworkUtils.getNetworkType().name, headerMap)
            if (FileUploadUtils.random == null) {
                FileUploadUtils.random = Random()
            }
            // nextInt(Int.MAX_VALUE) yields 0 to 2147483646, sent as a decimal string, so each
            // request carries a fresh nonce beside its millisecond timestamp.
            putHeader(builder, "norredex-nonce", FileUploadUtils.random!!.nextInt(Int.MAX_VALUE).toString(), headerMap)
            putHeader(builder, "norredex-oaid", jmlogdvConfig.getString("oaid", ""), headerMap)
            putHeader(builder, "norredex-phoneType", "1", headerMap)
            // Sent as width-height in pixels, for example "1080-2340".
            putHeader(
                builder, "norredex-resolution",
                "" + ScreenUtils.getAppScreenWidth() + "-" + ScreenUtils.getAppScreenHeight(), headerMap
            )
            putHeader(builder, "norredex-sysVersion", Build.VERSION.RELEASE, headerMap)
            putHeader(builder, "norredex-timestamp", System.currentTimeMillis().toString(), headerMap)
            putHeader(builder, "norredex-uid", uid, headerMap)
            putHeader(builder, "norredex-version", JMNorredexManger.instance.getNorredexVersion(), headerMap)
            val taskId = logTaskId
            if (taskId != null) {
                putHeader(builder, "norredex-logTaskId", taskId.toString(), headerMap)
            }
            val stringBuilder = StringBuilder()
            for (key in headerMap.keys) {
                val value = headerMap[key]
                if (!TextUtils.isEmpty(value)) {
                    // Builds "key=value&" pairs, e.g. "norredex-appId=7&norredex-model=X&".
                    stringBuilder.append("$key=$value&")
                }
            }
            // Removes the trailing '&', so "a=1&b=2&" becomes "a=1&b=2", the exact bytes that get
            // signed.
            val paramsStr = stringBuilder.toString().substring(0, stringBuilder.toString().length - 1)
            var sign = ""
            if (InstanceHolder.instance == null) {
                InstanceHolder.instance = InstanceHolder()
            }
            InstanceHolder.instance!!.run {
                // A null secret key falls back to an empty string here.
                val key: String = JMNorredexManger.instance.secretKey ?: ""
                try {
                    val secretKey = SecretKeySpec(key.toByteArray(), "HmacSHA1")
                    val mac: Mac = Mac.getInstance(secretKey.algorithm)
                    mac.init(secretKey)
                    // Any failure leaves sign empty, and putHeader then skips the norredex-sign
                    // header entirely.
                    sign = Base64.encodeToString(mac.doFinal(paramsStr.toByteArray()), Base64.NO_WRAP)
                    // Base64 output can contain '+', '/' and '=', which are percent-encoded here,
                    // for example '+' becomes "%2B".
                    sign = URLEncoder.encode(sign, "utf-8")
                } catch (e: Exception) {
                }
            }
            // This is added after the signature is computed, and putHeader keeps its name out of
            // headerMap.
            putHeader(builder, "norredex-sign", sign, headerMap)
        }
        return chain.proceed(builder!!.build())
    }

    /**
     * Skips null or empty values. Every other header is also recorded for signing, except
     * norredex-sign itself.
     */
    fun putHeader(
        builder: Request.Builder?,
        name: String?,
        value: String?,
        headerMap: TreeMap<String, String>
    ) {
        if (value == null || value.isEmpty()) {
            return
        }
        // If builder is null the value is only recorded, and a null name fails on name!!.
        // Repeating a name adds a second header but overwrites the map entry.
        builder?.addHeader(name!!, value)
        if (!TextUtils.equals("norredex-sign", name)) { //不用给自己加密
            headerMap[name.orEmpty()] = value
        }
    }
}
