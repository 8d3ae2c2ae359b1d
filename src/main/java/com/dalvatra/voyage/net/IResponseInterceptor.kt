/*
 * A pass-through response interceptor. Both stream overloads return the given error model
 * unchanged: one takes an RxJava2 Flowable and the other an RxJava1 Observable. The JSON hook
 * always answers false, and parseError always returns null.
 */
package com.dalvatra.voyage.net

import com.dalvatra.lib.net.model.ErrorModel
import com.dalvatra.lib.net.response.IBaseResponse
import io.reactivex.Flowable
import rx.Observable

class IResponseInterceptor : com.dalvatra.lib.net.callback.IResponseInterceptor {

    override fun <T, Model> intercept(
        request: Flowable<T>?,
        response: IBaseResponse<Model, T>?,
        errorModel: ErrorModel
    ): ErrorModel {
        return errorModel
    }

    override fun <T, Model> intercept(
        request: Observable<T>,
        response: IBaseResponse<Model, T>,
        errorModel: ErrorModel
    ): ErrorModel {
        return errorModel
    }

    override fun intercept(json: String?): Boolean {
        return false
    }

    override fun parseError(json: String?): ErrorModel? {
        return null
    }
}
