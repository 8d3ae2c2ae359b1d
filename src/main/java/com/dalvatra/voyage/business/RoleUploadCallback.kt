/*
 * Passes the code, message and result of a role-upload response to the caller's IResultCallback
 * through dispatchCallback.
 */
package com.dalvatra.voyage.business

import com.dalvatra.lib.api.IResultCallback
import com.dalvatra.voyage.extend.dispatchCallback
import com.dalvatra.voyage.model.response.Response
import com.dalvatra.voyage.net.IResponse

internal class RoleUploadCallback(private val callback: IResultCallback<Boolean>) : IResponse<Boolean>() {

    override fun onResponse(code: Int, message: String, result: Response<Boolean>?) {
        callback.dispatchCallback(code, message, result)
    }
}
