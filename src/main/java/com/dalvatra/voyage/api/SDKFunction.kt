package com.dalvatra.voyage.api

import android.app.Application
import com.dalvatra.lib.api.ICallback

/**
 *  SDK工具服务接口
 */
interface SDKFunction : IFunction {

    /**
     * 初始化SDK
     * @param context   主体
     * @param appId     区分应用的ID
     * @param appKey    应用密钥
     * @param callback  回调接口
     */
    fun init(context: Application, appId: String, appKey: String, callback: ICallback<Boolean>)
}
