/*
 * Gives Java and Kotlin callers a static entry point. Every method forwards unchanged to
 * JMNorredexManger.instance, and setLogUpload and both register overloads return this so calls can
 * be chained.
 */
package com.dalvatra.jmlogdv

import android.app.Activity
import android.app.Application
import java.util.Calendar

object JMNorredex {
    @JvmStatic
    fun setDebug(debug: Boolean) {
        // The flag gates the start-upload message in DefaultLogUpload and the crash Log.e in
        // JMLogCrashHandler.
        JMNorredexManger.instance.debug = debug
    }

    @JvmStatic
    fun setLogUpload(logUpload: LogUpload): JMNorredex {
        JMNorredexManger.instance.setLogUpload(logUpload)
        return this
    }

    @JvmStatic
    fun register(context: Activity, appId: String, secretKey: String, maxFileSize: Int, countMax: Int, expiryDay: Int): JMNorredex {
        // The Activity overload hands over context.application, so the manager receives the
        // Application rather than the Activity.
        JMNorredexManger.instance.register(context.application, appId, secretKey, maxFileSize, countMax, expiryDay)
        return this
    }

    @JvmStatic
    fun register(context: Application, appId: String, secretKey: String, maxFileSize: Int, countMax: Int, expiryDay: Int): JMNorredex {
        JMNorredexManger.instance.register(context, appId, secretKey, maxFileSize, countMax, expiryDay)
        return this
    }

    @JvmStatic
    fun getDeviceId(): String {
        return JMNorredexManger.instance.getDeviceId()
    }

    @JvmStatic
    fun upload(userId: String, from: Long = 0, to: Long = Calendar.getInstance().timeInMillis, callBack: UploadCallBack? = null) {
        JMNorredexManger.instance.upload(userId, from, to, callBack)
    }

    @JvmStatic
    fun info(tag: String, log: String?) {
        JMNorredexManger.instance.info(tag, log)
    }

    @JvmStatic
    fun debug(tag: String, log: String?) {
        JMNorredexManger.instance.debug(tag, log)
    }

    @JvmStatic
    fun error(tag: String, log: String?) {
        JMNorredexManger.instance.error(tag, log)
    }

    @JvmStatic
    fun warning(tag: String, log: String?) {
        JMNorredexManger.instance.warning(tag, log)
    }

    /**
     * These overloads require a non-null Throwable, while log may be null in every level method.
     */
    @JvmStatic
    fun info(tag: String, log: String?, trace: Throwable) {
        JMNorredexManger.instance.info(tag, log, trace)
    }

    @JvmStatic
    fun debug(tag: String, log: String?, trace: Throwable) {
        JMNorredexManger.instance.debug(tag, log, trace)
    }

    @JvmStatic
    fun error(tag: String, log: String?, trace: Throwable) {
        JMNorredexManger.instance.error(tag, log, trace)
    }

    @JvmStatic
    fun warning(tag: String, log: String?, trace: Throwable) {
        JMNorredexManger.instance.warning(tag, log, trace)
    }

    @JvmStatic
    fun clean() {
        JMNorredexManger.instance.clean()
    }

    @JvmStatic
    fun printThrowable(tag: String, trace: Throwable) {
        JMNorredexManger.instance.printThrowable(tag, trace)
    }
}
