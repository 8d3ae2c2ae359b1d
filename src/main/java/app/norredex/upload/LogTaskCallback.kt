/*
 * Parses the log task id from an OkHttp response and hands it to taskIdCallback, which each path
 * calls once.
 */
package app.norredex.upload

import android.util.Log
import com.blankj.utilcode.util.GsonUtils
import com.google.gson.reflect.TypeToken
import com.dalvatra.jmlogdv.JMNorredexManger
import com.dalvatra.jmlogdv.net.LogTaskRes
import com.dalvatra.jmlogdv.net.model.ResultData
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class LogTaskCallback(private val taskIdCallback: (taskId: Long?) -> Unit) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        if (JMNorredexManger.instance.debug) {
            e.printStackTrace()
        }

        taskIdCallback(null)
    }

    override fun onResponse(call: Call, response: Response) {
        if (response.isSuccessful) {
            val taskId = try {
                val string = response.body?.string()
                // Reading the body consumes and closes it; a malformed body or a missing result
                // yields null rather than an exception.
                val resultData: ResultData<LogTaskRes> = GsonUtils.fromJson(string, LogTaskResultType().type)
                resultData.result?.logTaskId
            } catch (e: Exception) {
                if (JMNorredexManger.instance.debug) {
                    e.printStackTrace()
                }
                null
            }
            // Called outside the try, so an exception from the callback is not answered with a
            // second call.
            taskIdCallback(taskId)
            return
        } else {
            // Non-success responses are closed here because their body is never read.
            response.close()
            if (JMNorredexManger.instance.debug) {
                Log.i(JMNorredexManger.TAG, response.toString())
            }
        }

        taskIdCallback(null)
    }

    /**
     * The TypeToken subclass keeps the generic ResultData<LogTaskRes> type available to Gson
     * despite erasure.
     */
    class LogTaskResultType : TypeToken<ResultData<LogTaskRes>>()
}
