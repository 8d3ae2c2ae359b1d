/*
 * Records uncaught exceptions to a file before passing them on. When the weakly held context is
 * still alive, it gathers the app version and every static Build field into deviceInfo. It then
 * appends those key=value lines and the stack trace, including the cause chain, to a buffer. It
 * writes the buffer to crash-<millis>.log under the "crash" storage path from StoragePathHelper.
 * It forwards to defaultHandler last, so callers must set contextRef and defaultHandler on the
 * shared instance beforehand.
 */
package com.dalvatra.jmlogdv

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import app.norredex.device.StoragePathHelper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.lang.ref.WeakReference
import java.util.HashMap

class JMLogCrashHandler : Thread.UncaughtExceptionHandler {

    private val tag = "JMLogCrashHandler"
    /**
     * Entries are overwritten but never removed, so a crash with no live context still writes any
     * values a previous crash collected.
     */
    private val deviceInfo = HashMap<String, String>()

    var defaultHandler: Thread.UncaughtExceptionHandler? = null
    /**
     * A cleared reference skips the version and Build collection and passes null to
     * getStoragePath.
     */
    var contextRef: WeakReference<Context>? = null

    override fun uncaughtException(thread: Thread, ex: Throwable) {
        if (JMNorredexManger.instance.debug) {
            Log.e(tag, "crash", ex)
        }

        contextRef?.get()?.let { context ->
            try {
                val pm: PackageManager = context.packageManager
                val pi: PackageInfo = pm.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES)
                val versionName = pi.versionName ?: "null"
                val versionCode = pi.versionCode.toString()
                this.deviceInfo["versionName"] = versionName
                this.deviceInfo["versionCode"] = versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                Log.e(tag, "an error occured when collect package info", e)
            }

            // Each field is read statically with get(null); one that throws is logged and skipped,
            // and a null value is stored as the text "null".
            val fields = Build::class.java.declaredFields
            for (field in fields) {
                try {
                    field.isAccessible = true
                    this.deviceInfo[field.name] = field.get(null).toString()
                    Log.d(tag, field.name + " : " + field.get(null))
                } catch (e: Exception) {
                    Log.e(tag, "an error occured when collect crash info", e)
                }
            }
        }

        val info = StringBuffer()
        // HashMap iteration order is unspecified, so these lines come out in no fixed order.
        for ((key, value) in this.deviceInfo) {
            info.append("$key=$value\n")
        }

        val writer = StringWriter()
        val printWriter = PrintWriter(writer)
        ex.printStackTrace(printWriter)
        // printStackTrace already writes "Caused by" sections, and this loop also prints each
        // cause as a separate trace, e.g. ex with cause c yields ex's trace followed by c's.
        var cause = ex.cause
        while (cause != null) {
            cause.printStackTrace(printWriter)
            cause = cause.cause
        }
        printWriter.close()
        info.append(writer.toString())

        // Write crash log to file
        try {
            val timestamp = System.currentTimeMillis()
            val crashDir = StoragePathHelper.getStoragePath(contextRef?.get(), "crash")
            val dir = File(crashDir)
            if (!dir.exists()) {
                // The result of mkdirs is ignored; if the directory is missing, FileOutputStream
                // throws FileNotFoundException, an IOException caught below.
                dir.mkdirs()
            }
            // The millisecond timestamp makes names unique per crash, though two crashes in the
            // same millisecond write the same file.
            val file = File(dir, "crash-$timestamp.log")
            FileOutputStream(file).use { fos ->
                fos.write(info.toString().toByteArray())
            }
        } catch (e: IOException) {
            Log.e(tag, "an error occured while writing file...", e)
        }

        // Forwarding comes after the write, so the file exists before the default handler runs;
        // with no default handler, the method simply returns.
        defaultHandler?.uncaughtException(thread, ex)
    }

    companion object {
        /**
         * Lazy SYNCHRONIZED init creates one shared handler even when several threads first touch
         * it together.
         */
        val instance: JMLogCrashHandler by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { JMLogCrashHandler() }
    }
}
