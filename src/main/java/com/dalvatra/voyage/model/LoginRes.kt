/*
 * Holds a login result: token, openId, login type codes and register and logout flags.
 */
package com.dalvatra.voyage.model

import com.dalvatra.lib.api.model.IModel

data class LoginRes(
    var cancelLogout: Boolean ,
    var register: Boolean,
    var token: String,
    var openId: String,
    var loginType: Int,
    var thirdType: Int): IModel {

}
