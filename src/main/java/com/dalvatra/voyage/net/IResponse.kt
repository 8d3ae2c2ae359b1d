/*
 * A base callback that parses server JSON into Response<T> and sends every outcome through
 * onResponse. T is resolved once at construction and parse uses it. onFailed turns any failure
 * into RETURN_DATA_ERROR with a null result.
 */
package com.dalvatra.voyage.net

import com.blankj.utilcode.util.GsonUtils
import com.dalvatra.lib.net.model.ErrorModel
import com.dalvatra.lib.net.response.BaseResponse
import com.dalvatra.lib.util.ClassUtil
import com.dalvatra.voyage.enums.BusinessCode
import com.dalvatra.voyage.extend.isSuccessCode
import com.dalvatra.voyage.extend.showShortToast
import com.dalvatra.voyage.model.response.Response
import java.lang.reflect.Type

abstract class IResponse<T> : BaseResponse<Response<T>>() {

    private val iType: Type

    init {
        val types = ClassUtil.findActualArgumentsType(this.javaClass, IResponse::class.java)
        // The first type argument is taken as T. A null result throws at the !!, so construction
        // fails.
        this.iType = types!![0]
    }

    private fun parseServerError(result: Response<T>){
        showShortToast(result.message)
    }

    override fun onFailed(errorModel: ErrorModel?, exception: Throwable?) {
        // The exception's own message wins, and the generic business message is used only when
        // that is missing.
        val errorMessage = exception?.message ?: BusinessCode.RETURN_DATA_ERROR.message()
        onResponse(BusinessCode.RETURN_DATA_ERROR.code, errorMessage)
    }

    abstract fun onResponse(code: Int,  message: String, result: Response<T>? = null)

    /**
     * 请求成功
     */
    override fun onSuccess(result: Response<T>) {
        // A non-success code shows a toast and still reaches onResponse, so implementations need
        // to check the code themselves.
        if (!isSuccessCode(result.code)){
            parseServerError(result)
        }
        onResponse(result.code, result.message, result)
    }

    override fun parse(json: String): Response<T> {
        return GsonUtils.fromJson(json, GsonUtils.getType(Response::class.java, iType))
    }
}
