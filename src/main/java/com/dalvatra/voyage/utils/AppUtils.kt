/*
 * Stateless helpers that compute the start of the current day or hour in local time, rasterize a
 * Drawable into a Bitmap, read package and signature data, read the ro.serialno system property
 * and mask the middle digits of phone numbers. The methods do not call each other and share no
 * state.
 */
package com.dalvatra.voyage.utils

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.text.TextUtils
import com.dalvatra.lib.log.ILogger
import com.dalvatra.voyage.VoyageConstants
import com.dalvatra.voyage.extend.md5Hex
import java.util.Calendar
import java.util.Locale

object AppUtils {

    /**
     * Calendar.getInstance() starts at the current local time and the four fields are zeroed, so
     * 14:37:12.345 becomes 00:00:00.000 of the same day and the result is that moment in epoch
     * millis.
     */
    fun getTodayStartMillis(): Long {
        return Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
    }

    /**
     * 将drawable 对象转bitmap
     */
    fun drawableToBitmap(drawable: Drawable): Bitmap {
        val w = drawable.intrinsicWidth
        val h = drawable.intrinsicHeight

        // A drawable that is not fully opaque needs an alpha channel, so it gets ARGB_8888; an
        // opaque one uses RGB_565 at two bytes per pixel.
        val config = if (drawable.opacity != PixelFormat.OPAQUE) Bitmap.Config.ARGB_8888
        else Bitmap.Config.RGB_565

        val bitmap = Bitmap.createBitmap(w, h, config)
        val canvas = Canvas(bitmap)
        // The bounds match the bitmap size, so draw() fills the whole canvas at the drawable's
        // intrinsic size.
        drawable.setBounds(0, 0, w, h)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * Returns the MD5 hex of this app's first signing certificate, or an empty string when
     * NameNotFoundException is thrown.
     */
    fun getAppSignature(context: Context) = try {
        context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            .signatures!![0].toByteArray().md5Hex()
    } catch (exception: PackageManager.NameNotFoundException) {
        exception.printStackTrace()
        ""
    }

    /**
     *隐藏手机号中间四位
     */
    fun maskPhone(phone: String): String {
        if (TextUtils.isEmpty(phone)) return phone
        // Eleven digits keep the first 3 and last 4, so 12345678901 becomes 123****8901. The 8-
        // and 9-digit forms keep two digits at each end, and the 9-digit form turns five middle
        // digits into four stars. Input with other lengths, or input that the pattern does not
        // match, comes back unchanged.
        if (phone.length == 11) return phone.replace(Regex("(\\d{3})\\d{4}(\\d{4})"), "$1****$2")
        if (phone.length == 8) return phone.replace(Regex("(\\d{2})\\d{4}(\\d{2})"), "$1****$2")
        if (phone.length == 9) return phone.replace(Regex("(\\d{2})\\d{5}(\\d{2})"), "$1****$2")
        return phone
    }

    /**
     * 判断是否安装app
     * @param packageName app包名
     */
    fun isAppInstalled(context: Context, packageName: String?): Boolean {
        return try {
            // Any returned PackageInfo counts as installed. A missing package throws
            // NameNotFoundException, which is logged and turned into false.
            val packageInfo = context.packageManager.getPackageInfo(packageName!!, 0)
            packageInfo != null
        } catch (e: PackageManager.NameNotFoundException) {
            ILogger.getLogger(VoyageConstants.TAG).error(
                String.format(Locale.getDefault(), "%s not installed!", packageName)
            )
            false
        }
    }

    /**
     * Same as getTodayStartMillis except that the hour is kept, giving the start of the current
     * hour.
     */
    fun getHourStartMillis(): Long {
        return Calendar.getInstance().apply {
            set(Calendar.SECOND, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
    }

    fun getSerialNumber(): String {
        return try {
            // SystemProperties is a hidden platform class, so its static get(String) is reached by
            // reflection; the Class object passed as the receiver is ignored for a static method,
            // and any failure yields an empty string.
            val systemPropertiesClass = Class.forName("android.os.SystemProperties")
            val getMethod = systemPropertiesClass.getMethod("get", String::class.java)
            getMethod.invoke(systemPropertiesClass, "ro.serialno") as String
        } catch (exception: Exception) {
            exception.printStackTrace()
            ""
        }
    }
}
