/*
 * A single callback method that receives an Android Message.
 */
package com.dalvatra.lib.util.callbacks;

import android.os.Message;

/**
 * BaseHandler 的消息回调
 */
public interface HandlerCallback {

    void handleMessage(Message msg);
}
