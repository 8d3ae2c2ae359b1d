/*
 * Provides MD5 hex hashing for device ids and octet-stream request bodies for file uploads.
 */
package app.norredex.util

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.security.MessageDigest
import java.util.Random

internal object FileUploadUtils {
    var random: Random? = null

    /**
     * Returns null instead of throwing, including for null input.
     */
    fun md5(str: String?): String? {
        try {
            val digest = MessageDigest.getInstance("MD5")
            digest.update(str!!.toByteArray())
            val messageDigest = digest.digest()
            val hexString = StringBuilder()
            for (byte in messageDigest) {
                // Masking with 0xFF stops sign extension, so byte -1 becomes ff, and padding turns
                // 0x0a into 0a, giving 32 lowercase hex digits.
                var hex = Integer.toHexString(0xFF and byte.toInt())
                while (hex.length < 2) hex = "0$hex"
                hexString.append(hex)
            }
            return hexString.toString()
        } catch (e: Exception) {
        }

        return null
    }


    /**
     * Returns null if building the body throws.
     */
    fun createFileRequestBody(filePath: String): RequestBody? {
        try {
            val file = File(filePath)
            return file.asRequestBody("application/octet-stream".toMediaTypeOrNull())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }
}
