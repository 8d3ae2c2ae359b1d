package com.dalvatra.voyage.model.request

import com.dalvatra.lib.api.model.IModel

/**
 * 游戏角色信息提交参数
 */
data class GameRoleInfoParam(
        /**
         * [必填] 角色所属服务器ID
         */
        var serverId: String,
        /**
         * [必填] 角色所属服务器名称
         */
        var serverName: String,
        /**
         * [必填] 角色所属CP侧的角色ID
         */
        var roleId: String,
        /**
         * [必填] 游戏内角色名称
         */
        var roleName: String,
        /**
         * [必填] 游戏内角色等级
         */
        var roleLv: String,
        /**
         * [必填] 游戏内角色货币
         */
        var roleBalance: String,
        /**
         * [必填] 角色战力
         */
        var rolePower: String,
        /**
         * [必填] vip等级
         */
        var vipLv: String,
        /**
         * [必填] 公会名称
         */
        var guildName: String,
        /**
         * [必填] 当前关卡名称
         */
        var chapter: String

) : IModel {
    /**
     * Extension entries live outside the constructor, so data class equality and copy ignore them.
     */
    val ext = mutableMapOf<String,String>()

    /**
     * 额外拓展
     * @param [extKey]  拓展参数key
     * @param [extValue]拓展参数value
     */
    fun addExtInfo(extKey:String,extValue:String): GameRoleInfoParam{
        // A repeated key overwrites the earlier value; returning this lets calls be chained.
        ext[extKey] = extValue
        return this
    }
}
