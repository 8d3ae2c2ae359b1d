/*
 * Carries a game role's server, identity, level and chapter details; power, balance, VIP level and
 * guild default to null when not given.
 */
package com.dalvatra.voyage.model

import com.dalvatra.lib.api.model.IModel

data class GameRoleInfoBody(
    var serverId: String, // 区服id
    var serverName: String, // 区服名称
    var roleId: String, // 角色ID
    var roleName: String,
    var roleLv: String, // 角色等级
    var rolePower: String? = null, // 角色战力
    var roleBalance: String? = null, // 虚拟币余额
    var vipLv: String? = null, // vip等级
    var guildName: String? = null, // 公会名称
    var chapter: String, // 游戏章节
    var creatingRole: Boolean, // 是否创角
) : IModel {
    /**
     * Declared outside the constructor, so equals, hashCode and copy ignore it.
     */
    val ext = mutableMapOf<String, String>()
}
