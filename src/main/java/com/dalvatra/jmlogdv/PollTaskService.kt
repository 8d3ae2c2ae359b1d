package com.dalvatra.jmlogdv

import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.norredex.service.LogUploadService
import app.norredex.upload.ClearTokenCallback
import app.norredex.upload.PollTaskUrlImpl
import com.dalvatra.jmlogdv.net.HeaderInterceptor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Polls for a server log task and uploads logs when one arrives.
 */
class PollTaskService : LogUploadService() {

    companion object {
        /** Set by the first enqueue; the poll loop then runs for the life of the process. */
        private val polling = AtomicBoolean()
    }

    /**
     * Bound to the looper of the thread that creates the service.
     */
    private val localHandler = Handler(Looper.myLooper()!!)

    /**
     * 10 * 60 * 1000 ms = 10 minutes between polls.
     */
    private val intervalTime = 10 * 60 * 1000L

    private val task = Runnable { task() }

    private var pollTaskUrlImpl = PollTaskUrlImpl()

    /**
     *  启动轮询任务
     */
    private fun task() {
        pollTaskUrlImpl.queryLogTaskAction({ taskId ->
            // 更新taskId
            taskId?.takeIf { it != 0L }?.let {
                HeaderInterceptor.instance.logTaskId = taskId
                // 上传日志
                JMNorredexManger.instance.upload("", callBack = ClearTokenCallback())
            }
            // Rescheduled only inside the callback, so polling stops if the query never calls
            // back.
            localHandler.postDelayed(task, intervalTime)
        })
    }

    override fun onHandleWork(intent: Intent) {
        // Only the first enqueue starts the loop, so a later one adds no second loop.
        if (polling.compareAndSet(false, true)) localHandler.post(task)
    }

}
