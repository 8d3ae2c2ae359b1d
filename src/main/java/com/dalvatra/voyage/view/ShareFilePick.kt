/*
 * Lets the user pick a file through the activity named by a given intent, then passes the chosen
 * Uri to a callback. start() opens a transparent host activity over the top activity, with this
 * delegate attached. onCreated launches the intent for a result. onActivityResult closes the host
 * and dispatches either SUCCESS with the Uri or an error code.
 */
package com.dalvatra.voyage.view

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager

import com.blankj.utilcode.util.ActivityUtils
import com.dalvatra.lib.api.ICallback
import com.dalvatra.lib.log.ILogger
import com.dalvatra.lib.util.view.ITransparentActivity
import com.dalvatra.voyage.VoyageConstants
import com.dalvatra.voyage.enums.BusinessCode
import com.dalvatra.voyage.extend.dispatchCallback

class ShareFilePick(
    private val intent: Intent,
    private val callback: ICallback<Uri>
) : ITransparentActivity.TransActivityDelegate() {

    override fun onCreated(activity: ITransparentActivity, savedInstanceState: Bundle?) {
        // The host window takes no touch events, so it does not catch input while the picker is
        // shown.
        activity.window.apply {
            addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH)
            addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
        activity.startActivityForResult(this.intent, REQUEST_CODE)
    }

    override fun onActivityResult(
        activity: ITransparentActivity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // The host is finished before any dispatch, so it closes on success and on error alike.
        activity.finish()
        // A non-OK or foreign result, or an OK one without a Uri, reports RETURN_DATA_ERROR.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val file = data?.data
            if (file != null) {
                ILogger.getLogger(VoyageConstants.TAG).info("select share file success: $file")
                callback.dispatchCallback(BusinessCode.SUCCESS, file)
            } else {
                callback.dispatchCallback(BusinessCode.RETURN_DATA_ERROR)
            }
        } else {
            ILogger.getLogger(VoyageConstants.TAG).warn("select share file failed")
            callback.dispatchCallback(BusinessCode.RETURN_DATA_ERROR)
        }
    }

    companion object {
        /**
         * Lets onActivityResult tell this launch's result from others, which are reported as
         * errors.
         */
        private const val REQUEST_CODE = 1679

        fun start(intent: Intent, callback: ICallback<Uri>) {
            // The delegate is hosted over whichever activity is currently on top.
            ITransparentActivity.start(ActivityUtils.getTopActivity(), ShareFilePick(intent, callback))
        }
    }
}
