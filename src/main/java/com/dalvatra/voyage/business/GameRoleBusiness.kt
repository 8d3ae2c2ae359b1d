/*
 * Uploads game role info to the server and also logs an AppsFlyer create-role event for new roles.
 * uploadGameRole builds a GameRoleInfoBody from the caller's parameters and posts it to
 * UPDATE_ROLE_INFO with a RoleUploadCallback, which passes the result on to the caller. The
 * AppsFlyer event is logged right after the request is sent, without waiting for the response.
 */
package com.dalvatra.voyage.business

import com.dalvatra.lib.api.ICallback
import com.dalvatra.lib.api.IResultCallback
import com.dalvatra.voyage.enums.AppsFlyerEvent
import com.dalvatra.voyage.enums.UploadRoleType
import com.dalvatra.voyage.model.GameRoleInfoBody
import com.dalvatra.voyage.model.request.GameRoleInfoParam
import com.dalvatra.voyage.net.HttpHolder
import com.dalvatra.voyage.net.WebUrl
import com.dalvatra.voyage.utils.IRuntimeConfig

internal object GameRoleBusiness : BaseBusiness() {

    private fun buildBody(type: UploadRoleType, param: GameRoleInfoParam): GameRoleInfoBody {
        // The last argument marks the body as a new role only when the type is CREATE.
        val body = GameRoleInfoBody(param.serverId, param.serverName, param.roleId, param.roleName, param.roleLv,
                param.rolePower, param.roleBalance, param.vipLv, param.guildName, param.chapter,
                type == UploadRoleType.CREATE)
        // Copies every ext entry, and a null value is stored as an empty string.
        for (it in param.ext.keys) {
            body.ext[it] = param.ext[it] ?: ""
        }

        return body
    }

    fun uploadGameRole(gameRoleInfo: GameRoleInfoParam, uploadRoleType: UploadRoleType, callback: IResultCallback<Boolean>) {
        val body = buildBody(uploadRoleType, gameRoleInfo)

        HttpHolder.getInstance().httpApi().requestWithBody(WebUrl.UPDATE_ROLE_INFO, body, RoleUploadCallback(callback))

        // 创建角色时上报 AppsFlyer 事件
        if (uploadRoleType == UploadRoleType.CREATE) {
            AppsflyerEventBusiness.logEvent(AppsFlyerEvent.CREATE_ROLE,
                    mutableMapOf(Pair(AppsflyerEventBusiness.PARAMS_OPENID, IRuntimeConfig.require().openId)))
        }
    }

    fun quitGame(callback: ICallback<Boolean>) {}

}
