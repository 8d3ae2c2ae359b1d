package app.norredex.upload

import com.dalvatra.jmlogdv.DefaultLogUpload
import com.dalvatra.jmlogdv.okhttp.OkHttpUtil
import okhttp3.Request

/**
 * Asks the log server whether it has a log task for this device; the task id, or null when there
 * is none or the server can't be reached, goes to the action.
 */
class PollTaskUrlImpl {

    /**
     * The request is enqueued, so the action runs later from LogTaskCallback, not within this
     * method.
     */
    fun queryLogTaskAction(action: (Long?) -> Unit) {
        val request = Request.Builder()
            .url(DefaultLogUpload.logHost + "norredex/client/log/task")
            .get()
            .build()
        OkHttpUtil.client.newCall(request).enqueue(LogTaskCallback(action))
    }
}
