package com.dalvatra.jmlogdv

/**
 * Pluggable uploader; DefaultLogUpload is used when none is set.
 */
interface LogUpload {

    /**
     * 上傳檔案作業
     *
     * @param userId 用戶id
     * @param paths 日誌檔案路徑數組
     * @param callBack(code:Int, message:String) 回調，向應用層暴露日誌檔案上傳的結果：
     * - code：操作成功失敗狀態碼
     * - message:操作成功失敗描述
     * @param success(filePath:String) 回調，向應用層說明上傳檔案對應的日誌對
     */
    fun uploadFile(userId: String, paths: Array<String>,
                   callBack: (code: Int, message: String) -> Unit,
                   success: (filePath: String) -> Unit)

}
