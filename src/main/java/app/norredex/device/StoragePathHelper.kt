/*
 * Builds directory paths ending in a separator, preferring the app's external files directory and
 * falling back to the internal filesDir.
 */
package app.norredex.device

import android.content.Context
import com.blankj.utilcode.util.SDCardUtils
import com.blankj.utilcode.util.Utils
import java.io.File

/**
 * 生成文件存储路径的工具类。
 */
object StoragePathHelper {

    /**
     * With fileDir "logs" the result is <externalFilesDir>/logs/; a null context or external dir
     * falls back to the application context's internal path.
     */
    fun getStoragePath(context: Context?, fileDir: String?): String {
        return if (SDCardUtils.isSDCardEnableByEnvironment()) {
            val extDir = context?.getExternalFilesDir(null)
            if (extDir != null) {
                extDir.absolutePath + File.separator + fileDir + File.separator
            } else {
                getInternalPath(Utils.getApp(), fileDir)
            }
        } else {
            getInternalPath(context, fileDir)
        }
    }

    /**
     * Returns an empty string when context is null.
     */
    fun getInternalPath(context: Context?, fileDir: String?): String {
        return if (context == null) {
            ""
        } else {
            if (fileDir != null) {
                context.filesDir.absolutePath + File.separator + fileDir + File.separator
            } else {
                context.filesDir.absolutePath + File.separator
            }
        }
    }
}
