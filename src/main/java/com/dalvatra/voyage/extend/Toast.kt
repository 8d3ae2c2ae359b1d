/*
 * Shows a centered toast that uses a custom layout with the given text. The public functions only
 * choose short or long duration. If no application instance is available, nothing is inflated and
 * no toast appears.
 */
package com.dalvatra.voyage.extend

import android.view.Gravity.CENTER
import android.view.LayoutInflater

import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.Utils
import com.dalvatra.lib.voyage.databinding.ToastCutomDefaultBinding

private fun showToast(content: String, isLongDuration: Boolean) {
    val inflate =
        Utils.getApp()?.let { ToastCutomDefaultBinding.inflate(LayoutInflater.from(it)) }?.apply {
            tvToastContent.text = content
        }
    if (inflate != null) {
        ToastUtils.make().setGravity(CENTER, 0, 0).setDurationIsLong(isLongDuration)
            .show(inflate.root)
    }
}

fun showShortToast(content: String) {
    showToast(content, false)
}

fun showLongToast(content: String) {
    showToast(content, true)
}
