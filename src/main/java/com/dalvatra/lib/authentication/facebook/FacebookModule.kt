/*
 * Holds the logger module name used by the Facebook login code.
 */
package com.dalvatra.lib.authentication.facebook

object FacebookModule {

    /**
     * Facebook 登入日志
     */
    const val MODULE = "mate-identity"
}
