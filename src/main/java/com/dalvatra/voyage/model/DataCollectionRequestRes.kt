/*
 * Builds one event record for data collection. The caller supplies the event code, id, reason and
 * timestamp, and every other property is filled once, at construction, from device, network,
 * screen and runtime-config lookups. These values are snapshots, so a record built earlier keeps
 * the network type or openId of that moment.
 */
package com.dalvatra.voyage.model

import android.os.Build
import com.blankj.utilcode.util.DeviceUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ScreenUtils
import com.dalvatra.lib.api.model.IModel
import com.dalvatra.voyage.utils.IRuntimeConfig

class DataCollectionRequestRes(
    //事件code
    var code: Int,
    //事件id
    var eventId: Int,
    //事件发生原因
    var reason: String?,
    //事件开始时间戳
    var uploadTime: Long
) : IModel {

    /**
     * 获取当前手机型号
     */
    var model: String? = DeviceUtils.getModel()

    //当前网络类型
    var netType: String? = NetworkUtils.getNetworkType().name

    //操作时间
    var opTime: Long = System.currentTimeMillis()

    var openId: String? = IRuntimeConfig.require().openId
    /**
     * Written as width x height in pixels, e.g. 1080x2400.
     */
    var resolution: String? = "${ScreenUtils.getScreenWidth()}x${ScreenUtils.getScreenHeight()}"

    //渠道号
    var source: String? = IRuntimeConfig.require().channel

    //uuid
    var uuid: String? = IRuntimeConfig.require().uuid

    //操作系统版本
    var version: String? = Build.VERSION.RELEASE

    //aaid
    var aaid: String? = IRuntimeConfig.require().aaid

    var androidId: String? = IRuntimeConfig.require().androidId
    var exStr1: String? = null
    var exStr2: String? = null
}
