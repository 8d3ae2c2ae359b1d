/*
 * Declares a FileProvider subclass and its authority, the app package name plus a fixed suffix.
 */
package com.dalvatra.lib.util

import androidx.core.content.FileProvider
import com.blankj.utilcode.util.Utils

class JMFileProvider : FileProvider() {

    companion object {

        val authorities by lazy { "${Utils.getApp().packageName}.jm_tech.file_provider" }

    }

}
