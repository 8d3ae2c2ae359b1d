/*
 * Handler subclass that forwards each delivered message to a HandlerCallback held only through a
 * weak reference, so neither the handler nor its queued messages keep the callback alive. Once the
 * callback has been collected, incoming messages are logged and dropped.
 */
package com.dalvatra.lib.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalvatra.lib.log.ILogger;
import com.dalvatra.lib.util.callbacks.HandlerCallback;

import java.lang.ref.WeakReference;

public class BaseHandler extends Handler {

    private WeakReference<HandlerCallback> handlerCallback;

    public BaseHandler(HandlerCallback handlerCallback) {
        this.handlerCallback = new WeakReference<>(handlerCallback);
    }

    public BaseHandler(Looper looper, HandlerCallback handlerCallback) {
        super(looper);
        this.handlerCallback = new WeakReference<>(handlerCallback);
    }

    /**
     * 延迟发送空信息
     * 若已存在相同的消息则移除该消息
     * @param what
     * @param delayMillis
     */
    public void delaySend(int what, long delayMillis) {
        // Pending messages with the same code are removed first. For example, calling delaySend(1,
        // 500) twice within 500 ms leaves one message, delivered 500 ms after the second call.
        if (hasMessages(what)) {
            removeMessages(what);
            ILogger.getLogger(ILogger.UTIL_MODULE).warn("移除旧的消息");
        }
        sendEmptyMessageDelayed(what, delayMillis);
    }

    @Override
    public void handleMessage(Message msg) {
        HandlerCallback handlerCallback = this.handlerCallback.get();
        if (handlerCallback != null) {
            handlerCallback.handleMessage(msg);
        } else {
            ILogger.getLogger(ILogger.FRAME_WORK_MODULE).warn("handler callback is null");
        }
    }
}
