/*
 * Handles the response for one file in an upload queue held in uploader.pendingPaths, chaining to
 * the next file on success. A successful file triggers successCallback, leaves the queue, and
 * starts the next upload with the same callbacks. resultCallback fires once the queue empties or
 * at the first failure, and a failure leaves the remaining paths queued.
 */
package app.norredex.upload

import android.util.Log
import com.blankj.utilcode.util.GsonUtils
import com.dalvatra.jmlogdv.DefaultLogUpload
import com.dalvatra.jmlogdv.JMNorredexManger
import com.dalvatra.jmlogdv.net.UploadResult
import com.dalvatra.jmlogdv.net.model.ResultData
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class LogUploadCallback(private val filePath: String, private val resultCallback: (code: Int, msg: String) -> Unit, private val successCallback: (path: String) -> Unit, private val uploader: DefaultLogUpload) : Callback {
    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            try {
                if (JMNorredexManger.instance.debug) {
                    Log.i("DefaultLogUpload", "success upload $filePath ")
                }

                val string = response.body?.string()
                val resultData: ResultData<*> = GsonUtils.fromJson(string, UploadResult::class.java)
                // 0：上传成功；20003：文件已存在，同样视为成功
                if (resultData.code == 0 || resultData.code == 20003) {
                    successCallback(filePath)

                    // The head of pendingPaths is taken to be this file; nothing checks that it
                    // equals filePath. With [a, b, c] and a succeeding, the queue becomes [b, c]
                    // and b is uploaded next.
                    if (!uploader.pendingPaths.isNullOrEmpty()) {
                        uploader.pendingPaths!!.removeAt(0)
                    }

                    // 继续上传队列中的下一个文件
                    if (!uploader.pendingPaths.isNullOrEmpty()) {
                        uploader.uploadSingleFile(
                            uploader.pendingPaths!![0],
                            resultCallback,
                            successCallback
                        )
                    } else {
                        // Only the last file in the chain reports through resultCallback on
                        // success, with its code and the whole ResultData as text.
                        resultCallback(resultData.code, resultData.toString())
                    }

                    if (JMNorredexManger.instance.debug) {
                        if (resultData.code == 0) {
                            Log.i(JMNorredexManger.TAG, "upload file success： $filePath")
                        }
                        if (resultData.code == 20003) {
                            Log.i(JMNorredexManger.TAG, "upload already exist file success： $filePath")
                        }
                    }
                } else {
                    // A server-side error code stops the chain without removing this file from the
                    // queue.
                    resultCallback(resultData.code, resultData.message ?: "")
                    if (JMNorredexManger.instance.debug) {
                        Log.i("DefaultLogUpload", "fail upload $filePath $response.code  ")
                    }
                }
            } catch (e: Exception) {
                // Any exception thrown inside the try, including from the callbacks or the next
                // upload call, is reported as code -1.
                resultCallback(-1, e.message ?: (e.localizedMessage ?: ""))
                if (JMNorredexManger.instance.debug) {
                    Log.i("DefaultLogUpload", "fail upload $filePath $response.code  ", e)
                }
                if (JMNorredexManger.instance.debug) {
                    e.printStackTrace()
                }
            }
        } else {
            // HTTP failures pass the status code and the raw body text instead of a parsed result.
            resultCallback(response.code, (response.body?.string() ?: ""))
            if (JMNorredexManger.instance.debug) {
                Log.i("DefaultLogUpload", "fail upload $filePath $response.code  ")
            }
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        if (JMNorredexManger.instance.debug) {
            Log.i("DefaultLogUpload", "fail upload $filePath ", e)
        }

        resultCallback(-1, e.message ?: (e.localizedMessage ?: ""))

        if (JMNorredexManger.instance.debug) {
            e.printStackTrace()
        }
    }
}
