package com.dalvatra.jmlogdv

import android.app.Activity
import android.app.Application
import java.util.Calendar

object JMNorredex {
    @JvmStatic
    fun setDebug(debug: Boolean) {
        JMNorredexManger.getInstance().debug = debug
    }

    @JvmStatic
    fun setLogUpload(logUpload: LogUpload): JMNorredex {
        JMNorredexManger.getInstance().setLogUpload(logUpload)
        return this
    }

    /**
     * Activity overload: registers with the owning Application instead of the Activity, so no
     * Activity reference is kept.
     */
    @JvmStatic
    fun register(context: Activity, appId: String, secretKey: String, maxFileSize: Int, countMax: Int, expiryDay: Int): JMNorredex {
        JMNorredexManger.getInstance().register(context.application, appId, secretKey, maxFileSize, countMax, expiryDay)
        return this
    }

    @JvmStatic
    fun register(context: Application, appId: String, secretKey: String, maxFileSize: Int, countMax: Int, expiryDay: Int): JMNorredex {
        JMNorredexManger.getInstance().register(context, appId, secretKey, maxFileSize, countMax, expiryDay)
        return this
    }

    @JvmStatic
    fun getDeviceId(): String {
        return JMNorredexManger.getInstance().deviceId
    }

    /**
     * Defaults cover everything from the epoch to the moment of the call; "to" is evaluated at
     * each call, not once.
     */
    @JvmStatic
    fun upload(userId: String, from: Long = 0, to: Long = Calendar.getInstance().timeInMillis, callBack: UploadCallBack? = null) {
        JMNorredexManger.getInstance().upload(userId, from, to, callBack)
    }

    @JvmStatic
    fun info(tag: String, log: String?) {
        JMNorredexManger.getInstance().info(tag, log)
    }

    @JvmStatic
    fun debug(tag: String, log: String?) {
        JMNorredexManger.getInstance().debug(tag, log)
    }

    @JvmStatic
    fun error(tag: String, log: String?) {
        JMNorredexManger.getInstance().error(tag, log)
    }

    @JvmStatic
    fun warning(tag: String, log: String?) {
        JMNorredexManger.getInstance().warning(tag, log)
    }

    /**
     * The overloads taking a Throwable pass it on with the message instead of dropping it.
     */
    @JvmStatic
    fun info(tag: String, log: String?, trace: Throwable) {
        JMNorredexManger.getInstance().info(tag, log, trace)
    }

    @JvmStatic
    fun debug(tag: String, log: String?, trace: Throwable) {
        JMNorredexManger.getInstance().debug(tag, log, trace)
    }

    @JvmStatic
    fun error(tag: String, log: String?, trace: Throwable) {
        JMNorredexManger.getInstance().error(tag, log, trace)
    }

    @JvmStatic
    fun warning(tag: String, log: String?, trace: Throwable) {
        JMNorredexManger.getInstance().warning(tag, log, trace)
    }

    @JvmStatic
    fun clean() {
        JMNorredexManger.getInstance().clean()
    }

    @JvmStatic
    fun printThrowable(tag: String, trace: Throwable) {
        JMNorredexManger.getInstance().printThrowable(tag, trace)
    }
}
