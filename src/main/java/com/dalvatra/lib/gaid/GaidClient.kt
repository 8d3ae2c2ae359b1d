/*
 * Reports the device's Google advertising ID to an IJsonCallback. getGaid first checks that Google
 * Play services is usable. If so, it runs GaidFetchTask on an IO thread; otherwise it answers
 * GaidCode.FAILED at once.
 */
package com.dalvatra.lib.gaid

import android.content.Context
import com.blankj.utilcode.util.ThreadUtils
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.dalvatra.lib.api.IJsonCallback
import com.dalvatra.lib.api.onCallback

object GaidClient {
    /**
     * Logger name shared with GaidFetchTask.
     */
    const val MODULE = "GaidClient"

    private fun fetchGaid(context: Context, callback: IJsonCallback) {
        ThreadUtils.executeByIo(GaidFetchTask(context, callback))
    }

    fun getGaid(context: Context, callback: IJsonCallback) {
        if (GoogleApiAvailabilityLight.getInstance()
                .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        ) {
            fetchGaid(context, callback)
        } else {
            onCallback(callback, GaidCode.FAILED)
        }
    }

}
