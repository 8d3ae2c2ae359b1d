/*
 * Uploads a batch of log files to the log server, one file per request. uploadFile replaces
 * pendingPaths with the new batch. It then waits for OaidHelper.fetchOaid to call back before
 * storing the user id on the shared HeaderInterceptor instance and sending the first pending path.
 * uploadSingleFile stores the file name as logDate on that same instance and builds a request
 * body, falling back to a raw octet-stream body. It posts the body asynchronously to logHost,
 * passing the path, both callbacks and this uploader to LogUploadCallback.
 */
package com.dalvatra.jmlogdv

import android.util.Log
import app.norredex.upload.LogUploadCallback
import app.norredex.service.OaidHelper
import app.norredex.util.FileUploadUtils
import app.norredex.core.util.UploadResponseCallback
import com.dalvatra.jmlogdv.net.HeaderInterceptor
import com.dalvatra.jmlogdv.okhttp.OkHttpUtil
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody

open class DefaultLogUpload : LogUpload {

    /**
     * logHost is a computed getter, so it reads the system property again on every access, and a
     * change applies from the next request URL.
     */
    companion object {
        /**
         * The log server's host (ends in /); the system property norredex.host points upload and
         * task poll elsewhere, e.g. at a server on this machine.
         */
        val logHost: String
            get() = System.getProperty("norredex.host") ?: "https://log-api.logsink.example/"
    }


    /**
     * Holds the current batch in the caller's order, and index 0 is the path sent first; it is
     * internal, so other code in the module can reach it.
     */
    internal val pendingPaths = mutableListOf<String>()

    override fun uploadFile(
        userId: String,
        paths: Array<String>,
        callBack: (Int, String) -> Unit,
        success: (String) -> Unit
    ) {
        // An empty path array reports -1 at once and never starts the fetch or a request; it
        // leaves a batch under way as it is.
        if (paths.isEmpty()) {
            callBack.invoke(-1, "No log files to upload")
            return
        }
        // Clearing first makes a new batch replace any leftovers, e.g. old ["a","b"] plus new
        // ["c"] gives ["c"].
        pendingPaths.clear()
        pendingPaths.addAll(paths)

        // The uid header and the first upload run only inside this lambda, not synchronously
        // within uploadFile.
        OaidHelper.fetchOaid {
            if (JMNorredexManger.instance.debug) {
                Log.i("DefaultLogUpload", "DefaultLogUpload start upload")
            }
            HeaderInterceptor.instance.uid = userId
            uploadSingleFile(pendingPaths[0], callBack, success)
        }
    }

    internal fun uploadSingleFile(
        path: String,
        callBack: (Int, String) -> Unit,
        success: (String) -> Unit
    ) {
        val file = File(path)
        // Only the last path segment is kept, e.g. "/x/logs/app.log" sets "app.log".
        HeaderInterceptor.instance.logDate = file.name

        val callback = LogUploadCallback(path, callBack, success, this)

        var requestBody: RequestBody? = null
        var primaryFailed = false
        try {
            requestBody = FileUploadUtils.createFileRequestBody(path)
        } catch (e: NoSuchFieldError) {
            e.printStackTrace()
            primaryFailed = true
        } catch (e: Exception) {
            e.printStackTrace()
            primaryFailed = true
        }

        // Plain octet-stream body only when building the primary body threw
        if (primaryFailed) {
            try {
                requestBody = File(path).asRequestBody("application/octet-stream".toMediaTypeOrNull())
            } catch (e: NoSuchFieldError) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        if (requestBody != null) {
            try {
                val request = Request.Builder()
                    .url(logHost + "norredex/client/log/upload")
                    .post(requestBody)
                    .build()
                // enqueue returns at once; the outcome reaches LogUploadCallback through
                // UploadResponseCallback on OkHttp's dispatcher thread.
                OkHttpUtil.client.newCall(request).enqueue(UploadResponseCallback(callback))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
