/*
 * Derives device identifiers and request parameter strings. saveID turns an advertising id into
 * aaidMd5 and uuid, falling back to androidId or a generated value, and stores both through
 * IRuntimeConfig. getWebRequestParams later reads those ids with login data as JSON.
 */
package com.dalvatra.voyage.utils

import android.text.TextUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.RegexUtils
import com.dalvatra.voyage.extend.md5Hex
import com.dalvatra.voyage.net.HttpHolder
import java.util.HashMap
import java.util.UUID

object ParamsUtils {
    /**
     * Matches strings made only of 0, comma and dash characters, including the empty string.
     */
    private const val oaidRegex = "^[0,-]*$"
    private fun createUUID(): String {
        val androidId = IRuntimeConfig.require().androidId
        // A name-based UUID repeats for the same androidId; the fallback differs on each call.
        val uuid = if (checkOaidIllegal(androidId)) {
            val byteArray = androidId.toByteArray()
            UUID.nameUUIDFromBytes(byteArray)
        } else {
            UUID.randomUUID()
        }
        return uuid.toString().md5Hex()
    }

    /**
     * True only for a non-empty value containing some character other than 0, comma or dash;
     * callers treat true as usable.
     */
    fun checkOaidIllegal(oaid: String?): Boolean =
      !TextUtils.isEmpty(oaid) and (!RegexUtils.isMatch(oaidRegex, oaid))

    fun createNewUniqueId(): String {
        return UUID.randomUUID().toString().md5Hex()
    }


    //公共参数
    fun getWebRequestParams(): String {
        val params = HashMap<String, String?>()
        params["aaidMD5"] = IRuntimeConfig.require().aaidMd5
        params["token"] = IRuntimeConfig.require().token
        params["openId"] = IRuntimeConfig.require().openId
        params["uuid"] = IRuntimeConfig.require().uuid
        params["uniqueId"] = IRuntimeConfig.require().uniqueId
        return GsonUtils.toJson(params)
    }

    fun getWebRequestHeaderParamsString() =
       HttpHolder.getInstance().headerInterceptor.getHeaderJson()

    fun saveID(gaid: String?) {
        val aaid = when (checkOaidIllegal(gaid)) {
            true -> checkNotNull(gaid).md5Hex()
            else -> ""
        }
        // Order: hashed gaid, then hashed androidId, then createUUID. createUUID is reached only
        // with an empty androidId, which fails the check, so it returns a random value.
        val uuid = when {
            aaid.isNotEmpty() -> aaid
            IRuntimeConfig.require().androidId.isNotEmpty() ->
                IRuntimeConfig.require().androidId.md5Hex()
            else -> createUUID()
        }
        IRuntimeConfig.require().uuid = uuid
        IRuntimeConfig.require().aaidMd5 = aaid
    }
}
