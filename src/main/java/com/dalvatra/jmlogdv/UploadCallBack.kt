package com.dalvatra.jmlogdv

/**
 * Receives the code and message from a log upload.
 */
interface UploadCallBack {

    /**
     * 上傳回調
     *
     * @param code 回傳狀態碼
     * @param message 回傳由上傳所衍生之訊息
     */
    operator fun invoke(code:Int,message: String)
}
