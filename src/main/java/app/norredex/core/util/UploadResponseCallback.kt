package app.norredex.core.util

import app.norredex.upload.LogUploadCallback
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * The OkHttp callback of one file upload: hands the answer on to its LogUploadCallback.
 */
class UploadResponseCallback(private val callback: LogUploadCallback) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        callback.onFailure(call, e)
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response once the callback returns, so the body must be read inside
        // onResponse.
        response.use { callback.onResponse(call, it) }
    }
}
