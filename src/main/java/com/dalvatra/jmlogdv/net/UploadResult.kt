/*
 * Upload response envelope whose result payload is a plain String.
 */
package com.dalvatra.jmlogdv.net

import com.dalvatra.jmlogdv.net.model.ResultData

class UploadResult : ResultData<String>()
