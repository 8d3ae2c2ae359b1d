package com.dalvatra.voyage.api

import com.dalvatra.lib.api.ICallback
import com.dalvatra.voyage.model.request.GameRoleInfoParam

/**
 * 游戏功能接口
 */
interface GameFunction : IFunction {

    /**
     * 上传游戏角色信息
     */
    fun uploadGameRole(gameRoleInfo: GameRoleInfoParam, callback: ICallback<Boolean>)

    /**
     * 退出游戏
     */
    fun quitGame(callback: ICallback<Boolean>)

}
