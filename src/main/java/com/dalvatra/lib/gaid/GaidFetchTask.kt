/*
 * Background task that reads the advertising ID and turns every outcome into one callback with a
 * GaidCode: a cancel, a thrown error, a blank ID or a valid ID.
 */
package com.dalvatra.lib.gaid

import android.content.Context
import com.blankj.utilcode.util.ThreadUtils
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.dalvatra.lib.api.IJsonCallback
import com.dalvatra.lib.api.onCallback
import com.dalvatra.lib.log.ILogger

class GaidFetchTask(
    private val context: Context,
    private val callback: IJsonCallback
) : ThreadUtils.Task<String>() {
    override fun onCancel() {
        ILogger.getLogger(GaidClient.MODULE).warn("cancel get gaid")
        onCallback(callback, GaidCode.FAILED)
    }

    override fun onFail(t: Throwable?) {
        ILogger.getLogger(GaidClient.MODULE).warn("get gaid failed", t)
        onCallback(callback, GaidCode.FAILED)
    }

    override fun doInBackground(): String? {
        // This is a blocking call, which is why it runs in doInBackground; anything it throws
        // reaches onFail.
        return AdvertisingIdClient.getAdvertisingIdInfo(context).id
    }

    override fun onSuccess(result: String?) {
        // Null or whitespace-only IDs count as failure, so SUCCESS always carries a non-blank ID.
        if (result.isNullOrBlank()) {
            ILogger.getLogger(GaidClient.MODULE).warn("get gaid success but blank")
            onCallback(callback, GaidCode.FAILED)
            return
        }
        onCallback(callback, GaidCode.SUCCESS, result)
    }

}
