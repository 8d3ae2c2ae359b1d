package com.dalvatra.lib.net.callback;

import com.dalvatra.lib.net.model.ErrorModel;
import com.dalvatra.lib.net.response.IBaseResponse;

import io.reactivex.Flowable;
import rx.Observable;

/**
 * Sees every response body of a NetClient before it is parsed.
 */
public interface IResponseInterceptor {

    /**
     * A server error in an RxJava 2 request; the error reaches the response's onFailed only when
     * this returns non-null (null swallows it, e.g. after sending the request again).
     */
    <T, Model> ErrorModel intercept(Flowable<T> request, IBaseResponse<Model, T> response, ErrorModel errorModel);

    /** The same for an RxJava 1 request. */
    <T, Model> ErrorModel intercept(Observable<T> request, IBaseResponse<Model, T> response, ErrorModel errorModel);

    /** True takes the body away from the response altogether. */
    boolean intercept(String json);

    /** The server error the body carries, or null when it carries none. */
    ErrorModel parseError(String json);
}
