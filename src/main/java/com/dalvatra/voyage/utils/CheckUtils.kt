/*
 * Reads the promptCode entry from a prompt's argument map and tests it against one expected code
 * or a set of them, logging a warning whenever the check fails.
 */
package com.dalvatra.voyage.utils

import com.dalvatra.lib.log.ILogger

/**
 * 通用检测
 */
object CheckUtils {

    /**
     * Logger tag shared by every warning in this object.
     */
    const val tag = "CheckUtils"

    /**
     * 检测是否是某个弹窗
     */
    fun checkPromptCode(exceptCode: Int, argument: Map<String, Any>?): Boolean {
        if (argument == null) {
            ILogger.getLogger(tag).warn("check prompt code failed, argument is null")
            return false
        }
        val promptCode = argument["promptCode"]
        if (promptCode == null) {
            ILogger.getLogger(tag).warn("check prompt code failed, argument is null")
            return false
        }
        // The entry is cast to Int, so callers must store promptCode as an Int.
        if (promptCode as Int != exceptCode) {
            ILogger.getLogger(tag).warn("check prompt code failed, except: $exceptCode, actual: $promptCode")
            return false
        }
        return true
    }

    /**
     * 检测是否是某些弹窗
     */
    fun checkPromptCodes(exceptCodes: IntArray, argument: Map<String, Any>?): Int {
        if (argument == null) {
            ILogger.getLogger(tag).warn("check prompt code failed, argument is null")
            return -1
        }
        val promptCode = argument["promptCode"]
        if (promptCode == null) {
            ILogger.getLogger(tag).warn("check prompt code failed, argument is null")
            return -1
        }
        // Returns the matched code itself, so with codes [3, 5] a promptCode of 5 gives 5, while 7
        // gives -1.
        if (exceptCodes.contains(promptCode as Int)) {
            return promptCode
        }
        return -1
    }
}
