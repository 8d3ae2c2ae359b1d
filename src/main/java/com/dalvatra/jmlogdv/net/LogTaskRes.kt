package com.dalvatra.jmlogdv.net

import java.io.Serializable

/**
 * Response body holding the id that HeaderInterceptor sends back as norredex-logTaskId.
 */
class LogTaskRes : Serializable {
    val logTaskId: Long? = null
}
