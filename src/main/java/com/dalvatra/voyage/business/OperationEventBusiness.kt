/*
 * Collects SDK events, passes each one to the registered listeners on the main thread, and batches
 * upload events in preferences under dataCollectionList. reportEvent sends upload events to
 * uploadData, which adds a record to the cached list and then either saves the list or removes the
 * cache and posts the whole list. A 90-second timer, started by the first upload, flushes the
 * cache as well, and logout flushes it once more and stops the timer.
 */
package com.dalvatra.voyage.business

import com.blankj.utilcode.util.ThreadUtils
import com.dalvatra.lib.log.ILogger.getLogger
import com.dalvatra.voyage.enums.SdkEvent
import com.dalvatra.voyage.extend.globalPreferences
import com.dalvatra.voyage.extend.readObject
import com.dalvatra.voyage.extend.writeObject
import com.dalvatra.voyage.model.DataCollectionRequestRes
import com.dalvatra.voyage.model.DataCollectionsRequestBodyRes
import com.dalvatra.voyage.net.HttpHolder
import com.dalvatra.voyage.net.WebUrl
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.Observable
import java.util.concurrent.TimeUnit

internal object OperationEventBusiness {

    /* 上传错误的code */
    private const val CODE = "code"
    /* 上传错误的原因 */
    private const val REASON = "reason"
    /* 是否缓存上传 */
    private const val CACHE_MODE = "cache_mode"
    /* 保存到Argument中，作为上传扩展字段1参数 */
    private const val EXTRA1 = "extra1"
    /* 保存到Argument中，作为上传扩展字段2参数 */
    private const val EXTRA2 = "exStr2"

    /**
     * With cache mode on, nine cached records are only saved, and the tenth, counting the new one,
     * sends all ten.
     */
    private const val UPLOAD_DATA_COUNT = 10
    /**
     * Seconds between timer flushes; the first tick also waits the full 90 seconds.
     */
    private const val CHECK_TIME_INTERVAL = 90L
    private const val TAG = "OperationEventBusiness"

    /**
     * Only read or changed inside main-thread posts from register, unregister and dispatch, so it
     * has no lock of its own.
     */
    private val listeners = ArrayList<OperationEventListener>()
    private var subscription: Subscription? = null

    private fun dispatchEvent(event: SdkEvent, arguments: Map<String, Any?>?) {
        ThreadUtils.getMainHandler().post { listeners.forEach { it.onEvent(event, arguments) } }
    }

    /**
     * Gives a new empty mutable list when nothing is stored, so callers can always add to the
     * result.
     */
    internal fun requireCachedEvent() =
            globalPreferences.readObject<MutableList<DataCollectionRequestRes>>("dataCollectionList")
                    ?: mutableListOf()


    private fun timeCheck() {
        // The error and completion handlers clear subscription so that the next uploadData starts
        // a new timer.
        subscription = Observable.interval(CHECK_TIME_INTERVAL, CHECK_TIME_INTERVAL, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { getLogger(TAG).debug("time check for upload events"); checkCachedEvents() },
                        { getLogger(TAG).warn("time check for upload events error", it); subscription = null },
                        {
                            getLogger(TAG).info("time check for upload events complete")
                            subscription = null
                        })
    }

    @Synchronized
    private fun uploadData(event: SdkEvent, arguments: Map<String, Any?>) {

        if (subscription == null) {
            timeCheck()
        }

        val models = requireCachedEvent()
        // The casts need an Int code and a Boolean cache mode in arguments, as uploadArgument
        // builds them.
        models.add(DataCollectionRequestRes(
                arguments[CODE] as Int,
                event.getEventId(),
                arguments[REASON] as String?,
                System.currentTimeMillis()
        ).apply {
            exStr1 = arguments[EXTRA1]?.toString()
            exStr2 = arguments[EXTRA2]?.toString()
        }
        )


        // With cache mode off, the list is sent at once, together with any records already cached.
        if (models.size >= UPLOAD_DATA_COUNT || arguments[CACHE_MODE] as Boolean == false) {
            uploadInternal(models)
        } else {
            getLogger(TAG).warn("upload in cache mode and cache size is less than $UPLOAD_DATA_COUNT,cache this upload")
            globalPreferences.writeObject("dataCollectionList", models)
        }
    }

    private fun uploadInternal(modelList: MutableList<DataCollectionRequestRes>) {

        if (modelList.isEmpty()) {
            getLogger(TAG).warn("no cached event")
            return
        }

        getLogger(TAG).info("upload event")
        val body = DataCollectionsRequestBodyRes()
        body.data = modelList


        // The cache is cleared before the request is sent, and UploadCallback writes the batch
        // back if the request fails.
        globalPreferences.remove("dataCollectionList")
        HttpHolder.getInstance().httpApi()
                .requestWithBody(WebUrl.POST_DATA, body, UploadCallback(modelList))
    }

    /**
     * Each timer tick also calls this on the main thread; the lock shared with uploadData stops a
     * flush and an append from reading the same cache.
     */
    @Synchronized
    fun checkCachedEvents() {
        uploadInternal(requireCachedEvent())
    }

    fun logout() {
        checkCachedEvents()
        subscription?.unsubscribe()
        subscription = null
    }

    /**
     * SDK 事件监听接口，参数 Argument 在事件发生时如果没有数据，传 null，否则为 Map<String,Any?>
     */
    interface OperationEventListener {
        fun onEvent(event: SdkEvent, arguments: Map<String, Any?>?)
    }

    /**
     * 注册 SDK 事件监听，事件在SDK主线程触发
     */
    fun registerEventListener(listener: OperationEventListener) {
        ThreadUtils.getMainHandler().post {
            if (!listeners.contains(listener)) {
                getLogger(TAG).debug("register event listener: $listener")
                listeners.add(listener)
            }
        }
    }

    fun unregisterEventListener(listener: OperationEventListener) {
        ThreadUtils.getMainHandler().post {
            getLogger(TAG).warn("unregister event listener: $listener")
            listeners.remove(listener)
        }
    }

    fun reportEvent(event: SdkEvent, arguments: Map<String, Any?>? = null) {
        getLogger(TAG).info("receive operation event: $event, has argument: ${arguments?.isNotEmpty() == true}")

        if (event.isUploadEvent) {
            // An upload event needs non-null arguments.
            uploadData(event, arguments!!)
        }
        dispatchEvent(event, arguments)
    }

    /**
     * Builds the map that uploadData reads: uploadArgument(500, "timeout") gives code 500, reason
     * timeout, cache mode true and null extras.
     */
    fun uploadArgument(code: Int, reason: String?, cacheMode: Boolean = true, extra1: String? = null, extra2: String? = null): Map<String, Any?> {

        val argument = mutableMapOf<String, Any?>()
        argument[CODE] = code
        argument[REASON] = reason
        argument[CACHE_MODE] = cacheMode
        argument[EXTRA1] = extra1
        argument[EXTRA2] = extra2
        return argument
    }
}
