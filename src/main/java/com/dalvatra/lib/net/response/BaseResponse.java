/*
 * Handles retrofit String responses: a successful HTTP response passes its body to
 * dealWithJsonBody, and any other response goes to onFailed with an exception naming the status
 * code and message.
 */
package com.dalvatra.lib.net.response;

import io.reactivex.Flowable;

import retrofit2.Response;

import rx.Observable;

/**
 * 处理请求的基类
 */
public abstract class BaseResponse<T> extends IBaseResponse<T, Response<String>> {

    public BaseResponse() {
    }

    public BaseResponse(boolean showToastOnFailure) {
        super(showToastOnFailure);
    }

    public BaseResponse(Observable<Response<String>> responseObservable, boolean showToast) {
        super(responseObservable, showToast);
    }

    public BaseResponse(Flowable<Response<String>> responseFlowable, boolean showToast) {
        super(responseFlowable, showToast);
    }

    @Override
    public void onReceiveData(Response<String> response) {
        // isSuccessful covers codes 200 to 299; a 404 would give "http failed, http status code:
        // [404], message: " followed by the reason.
        if (response.isSuccessful()) {
            dealWithJsonBody(response.body());
        } else {
            onFailed(null, new Exception("http failed, http status code: [" + response.code() + "], message: " + response.message()));
        }
    }


}
