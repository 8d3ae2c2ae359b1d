/*
 * Holds system configuration as mutable properties that all start with defaults, so a new instance
 * is usable before any value is assigned. The defaults are zero for most flags and intervals, 1
 * for logoMark, three login attempts, an empty purchase channel list and null Facebook, Google and
 * LINE configs.
 */
package com.dalvatra.voyage.model

import com.dalvatra.lib.api.model.IModel
import com.dalvatra.voyage.model.response.FacebookConfig
import com.dalvatra.voyage.model.response.GoogleConfig
import com.dalvatra.voyage.model.response.LineConfig

class SystemConfigRes : IModel {

        var sandboxMark: Int = 0

        var logoMark: Int = 1

        var antiAddictionInterval: Int = 0

        /**
         * 登录尝试次数 默认为 3
         */
        var loginSwitchTime: Int = 3

        var logoutMinWaitingDys: Int = 0

        var logoutMaxWaitingDys: Int = 0

        /**
        * 渠道shopping 信息
        */
        var purchaseChannel: MutableList<String> = mutableListOf()
        /**
         * facebook配置
         */
        var facebookConfig: FacebookConfig ? = null

        /**
         * google登录配置
         */
        var googleConfig: GoogleConfig ? = null
        /**
         * line 登录配置
         */
        var lineConfig: LineConfig ? = null

        companion object {
                /**
                 * A fixed serialVersionUID keeps Java-serialized instances readable after class
                 * changes that leave the fields compatible.
                 */
                private const val serialVersionUID = 7065248432713856392L
        }
}
