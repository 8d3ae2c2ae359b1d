/*
 * Derives one deviceId per device and writes it, plus the raw oaid and imei when present, to the
 * jmlogdvConfig SharedPreferences file that OaidHelper reads back. saveIds picks the first usable
 * source, hashes it with FileUploadUtils.md5, and stores the result under deviceId, while
 * isValidOaid is the shared test for a usable OAID.
 */
package app.norredex.device

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import android.text.TextUtils
import app.norredex.util.FileUploadUtils
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.RegexUtils
import com.blankj.utilcode.util.Utils
import java.lang.reflect.Method
import java.util.UUID

/**
 * 生成并持久化设备唯一标识：优先 OAID，其次 IMEI，退化到 ANDROID_ID，再退化到随机 UUID。
 */
object DeviceIdHelper {

    fun saveIds(oaId: String?, imei: String?) {
        val oaidMd5 = if (isValidOaid(oaId)) FileUploadUtils.md5(oaId) else ""
        val imeiMd5 = if (!TextUtils.isEmpty(imei)) FileUploadUtils.md5(imei) else ""
        var deviceMd5: String? = ""
        // The IMEI branch hashes imei, the ro.serialno system property read by reflection, and the
        // android_id setting joined together; a null value enters the string as the text null, so
        // changing this recipe changes every deviceId derived from it.
        if (!TextUtils.isEmpty(imei)) {
            @SuppressLint("PrivateApi") val get: Method
            var serial: String? = null
            try {
                val systemProperties = Class.forName("android.os.SystemProperties")
                get = systemProperties.getMethod("get", String::class.java)
                serial = get.invoke(systemProperties, "ro.serialno") as String?
            } catch (e: Exception) {
                e.printStackTrace()
                serial = ""
            }
            val s = "$imei$serial${
                Settings.System.getString(
                    Utils.getApp().contentResolver, "android_id"
                )
            }"
            deviceMd5 = FileUploadUtils.md5(s)
        }
        var md5 = oaidMd5
        if (TextUtils.isEmpty(md5)) {
            if (!TextUtils.isEmpty(deviceMd5)) {
                md5 = deviceMd5
            } else {
                var androidId = DeviceUtils.getAndroidID()
                // nameUUIDFromBytes is deterministic, so the same ANDROID_ID always yields the
                // same deviceId; only the random fallback gives a new id on each call.
                val uuid: UUID =
                    if (!TextUtils.isEmpty(androidId)) {
                        UUID.nameUUIDFromBytes(
                            androidId.toByteArray()
                        )
                    } else {
                        UUID.randomUUID()
                    }
                androidId = uuid.toString()
                md5 = FileUploadUtils.md5(androidId)
            }
        }
        if (!TextUtils.isEmpty(oaId) and !RegexUtils.isMatch("^[0,-]*$", oaId)) {
            saveConfig("oaid", oaId ?: "")
        }
        if (!TextUtils.isEmpty(imei)) {
            saveConfig("imei", imei ?: "")
        }
        saveConfig("deviceId", md5!!)
    }

    /**
     * Rejects null, empty, and any value made only of the characters 0, comma and hyphen.
     */
    fun isValidOaid(oaId: String?): Boolean {
        return !TextUtils.isEmpty(oaId) and
            !RegexUtils.isMatch("^[0,-]*$", oaId)
    }

    private fun saveConfig(key: String, value: String) {
        val sp = Utils.getApp().getSharedPreferences("jmlogdvConfig", Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putString(key, value)
        editor.apply()
    }
}
