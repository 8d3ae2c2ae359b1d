/*
 * Reads the channel that Walle stored in the APK and falls back to "unknow" when none is present.
 */
package com.dalvatra.voyage.utils

import com.blankj.utilcode.util.Utils
import com.meituan.android.walle.WalleChannelReader

object ChannelReader {

    fun getChannel(): String {
        return WalleChannelReader.getChannel(Utils.getApp(), "unknow")!!
    }
}
