/*
 * Handles the response to an uploaded event batch: success is only logged, and failure writes the
 * batch back to the preferences cache so a later flush sends it again.
 */
package com.dalvatra.voyage.business

import com.dalvatra.lib.log.ILogger.getLogger
import com.dalvatra.lib.net.model.ErrorModel
import com.dalvatra.lib.net.response.BaseResponse
import com.dalvatra.voyage.extend.globalPreferences
import com.dalvatra.voyage.extend.writeObject
import com.dalvatra.voyage.model.DataCollectionRequestRes

internal class UploadCallback(private val modelList: MutableList<DataCollectionRequestRes>) : BaseResponse<String>() {

    override fun onSuccess(t: String) {
        getLogger(BaseResponse.TAG).debug("uploadData onSuccess")
    }

    override fun onFailed(error: ErrorModel?, e: Throwable?) {
        // Puts the batch back ahead of the events cached while the request was running.
        synchronized(OperationEventBusiness) {
            globalPreferences.writeObject("dataCollectionList", modelList + OperationEventBusiness.requireCachedEvent())
        }
    }
}
