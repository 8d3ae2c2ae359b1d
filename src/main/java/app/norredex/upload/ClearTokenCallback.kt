/*
 * Upload callback that clears the shared HeaderInterceptor logTaskId whatever code or message it
 * receives.
 */
package app.norredex.upload

import com.dalvatra.jmlogdv.UploadCallBack
import com.dalvatra.jmlogdv.net.HeaderInterceptor

class ClearTokenCallback : UploadCallBack {
    override fun invoke(code: Int, message: String) {
        HeaderInterceptor.instance.logTaskId = null
    }
}
