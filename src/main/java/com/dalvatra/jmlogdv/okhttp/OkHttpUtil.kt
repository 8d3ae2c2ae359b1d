/*
 * Provides one OkHttpClient, built lazily under a lock, that runs HeaderInterceptor's shared
 * instance first and, when possible, a logging interceptor after it.
 */
package com.dalvatra.jmlogdv.okhttp

import android.util.Log
import com.dalvatra.jmlogdv.JMNorredexManger
import com.dalvatra.jmlogdv.net.HeaderInterceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

object OkHttpUtil {

    val client: OkHttpClient by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        OkHttpClient().newBuilder()
            .addInterceptor(HeaderInterceptor.instance)
            .run {
                try {
                    // debug is read once, when the client is first built, so later changes to it
                    // do not change the logging level.
                    val debug = JMNorredexManger.instance.debug
                    // BODY logs full requests and responses only in debug mode. NONE keeps the
                    // interceptor in place but silent.
                    addInterceptor(
                        HttpLoggingInterceptor().apply {
                            level = if (debug) {
                                HttpLoggingInterceptor.Level.BODY
                            } else {
                                HttpLoggingInterceptor.Level.NONE
                            }
                        },
                    )
                } catch (e: Throwable) {
                    if (JMNorredexManger.instance.debug) {
                        Log.e(
                            JMNorredexManger.TAG,
                            "if you want to see http logging, you shou add com.squareup.okhttp3:logging-interceptor on build.gradle",
                            e
                        )
                    }
                }
                // run returns the builder, so build() runs whether or not the logging interceptor
                // was added.
                this
            }.build()
    }
}
