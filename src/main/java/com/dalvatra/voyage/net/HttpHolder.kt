/*
 * Holds a replaceable process-wide HttpHolder that configures the NetClient registered under the
 * voyage-http tag, and httpApi returns that client's RxJava2 API. initHttp installs the header
 * interceptor, the response interceptor and a connection pool, then fills in the base headers.
 */
package com.dalvatra.voyage.net

import com.dalvatra.lib.log.ILogger
import com.dalvatra.lib.net.NetClient
import com.dalvatra.voyage.VoyageConstants
import com.dalvatra.voyage.utils.IRuntimeConfig
import okhttp3.ConnectionPool
import java.util.concurrent.TimeUnit

class HttpHolder private constructor() {

    companion object {
        private const val HTTP_TAG = "voyage-http"

        private var instance = HttpHolder()

        fun getInstance() = instance

        /**
         * Each holder creates its own interceptors, so swapping the instance swaps them too.
         */
        fun setInstance(holder: HttpHolder) {
            instance = holder
        }
    }

    val headerInterceptor = HeaderInterceptor()
    val responseInterceptor: com.dalvatra.lib.net.callback.IResponseInterceptor = IResponseInterceptor()

    private var initialized = false

    fun httpApi() = NetClient.getInstance(HTTP_TAG).rxJava2Api

    fun initHttp(timeOut: Long) {
        // Repeat calls only log a warning, so the timeout and domain from the first call stay in
        // effect.
        if (initialized) {
            ILogger.getLogger(VoyageConstants.TAG).warn("already initialized http library")
            return
        }
        ILogger.getLogger(VoyageConstants.TAG).info("initialize http library")
        initialized = true
        val builder = NetClient.Builder.newBuilder()
        // The host is the configured domain with voyage/ appended directly, with no separator
        // added.
        builder.hostUrl(IRuntimeConfig.require().domain + "voyage/")
            .timeOut(timeOut)
            .interceptor(headerInterceptor)
        builder.getOKHttpBuilder()
            .connectionPool(ConnectionPool(5, 20, TimeUnit.SECONDS))
        NetClient.getInstance(HTTP_TAG).init(builder)
        NetClient.getInstance(HTTP_TAG).setInterceptor(responseInterceptor)
        headerInterceptor.setBaseHeaders()
    }
}
