/*
 * Makes sure an OAID lookup has run and device ids are saved before the caller's continuation
 * runs.
 */
package app.norredex.service

import android.content.Context
import android.text.TextUtils
import app.norredex.device.DeviceIdHelper
import com.blankj.utilcode.util.RegexUtils
import com.blankj.utilcode.util.Utils

/**
 * 负责设备 OAID 的获取与缓存，并触发设备 ID 的持久化。
 */
object OaidHelper {

    /**
     * next runs directly when a valid oaid is already stored, and otherwise only from the lookup
     * callback.
     */
    fun fetchOaid(next: () -> Unit) {
        try {
            val sp = Utils.getApp().getSharedPreferences("jmlogdvConfig", Context.MODE_PRIVATE)
            val oaidSp = sp.getString("oaid", "")
            val oaidEmpty = TextUtils.isEmpty(oaidSp)
            if (!oaidEmpty and !RegexUtils.isMatch("^[0,-]*$", oaidSp)) {
                next()
            } else {
                MiitHelper.getInstance().init(Utils.getApp()) { oaId, imei ->
                    onOaidResult(next, oaId, imei)
                }
            }
            // Returning here keeps next from also running at the end of the normal path.
            return
        } catch (e: NoSuchFieldError) {
            // Linkage errors such as NoClassDefFoundError are not Exceptions, so they are caught
            // separately; each handler saves a deviceId built from ANDROID_ID or a UUID alone.
            DeviceIdHelper.saveIds(null, null)
            e.printStackTrace()
        } catch (e: NoClassDefFoundError) {
            DeviceIdHelper.saveIds(null, null)
            e.printStackTrace()
        } catch (e: Exception) {
            DeviceIdHelper.saveIds(null, null)
            e.printStackTrace()
        }
        next()
    }

    private fun onOaidResult(next: () -> Unit, oaId: String?, imei: String?) {
        DeviceIdHelper.saveIds(oaId, imei)
        next()
    }
}
