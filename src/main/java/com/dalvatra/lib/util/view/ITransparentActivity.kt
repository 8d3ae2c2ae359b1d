/*
 * Runs an activity whose lifecycle, result, permission and touch callbacks are forwarded to a
 * caller-supplied delegate. start stores the delegate in a shared in-memory cache under a key sent
 * as an intent extra. onCreate looks the delegate up with that key, and onDestroy removes it. A
 * missing delegate makes the activity finish at once, and if no real result arrived, a result
 * callback with RESULT_CANCELED is sent at destroy.
 */
package com.dalvatra.lib.util.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.CacheMemoryUtils
import com.blankj.utilcode.util.Utils
import com.dalvatra.lib.log.ILogger

open class ITransparentActivity : AppCompatActivity() {

    /**
     * Every callback defaults to doing nothing, so a delegate overrides only what it needs.
     */
    abstract class TransActivityDelegate {
        open fun onCreateBefore(activity: ITransparentActivity, savedInstanceState: Bundle?) {}

        open fun onCreated(activity: ITransparentActivity, savedInstanceState: Bundle?) {}

        open fun onSaveInstanceState(activity: ITransparentActivity, outState: Bundle?) {}

        open fun onStarted(activity: ITransparentActivity) {}

        open fun onPaused(activity: ITransparentActivity) {}

        open fun onResumed(activity: ITransparentActivity) {}

        open fun onStopped(activity: ITransparentActivity) {}

        open fun onDestroy(activity: ITransparentActivity) {}

        open fun onActivityResult(
            activity: ITransparentActivity,
            requestCode: Int,
            resultCode: Int,
            data: Intent?
        ) {
        }

        open fun onRequestPermissionsResult(
            activity: ITransparentActivity,
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
        ) {
        }

        /**
         * Return true to consume the event, and the activity then skips its own dispatch.
         */
        open fun dispatchTouchEvent(activity: ITransparentActivity, ev: MotionEvent): Boolean {
            return false
        }

    }

    companion object {

        private const val EXTRA_DELEGATE_KEY = "extra_delegate_key"

        /**
         * Fetched by the same name on each access. The second argument caps the cache at 10
         * entries, so if more delegates are waiting at once, earlier ones can be pushed out before
         * their activity reads them.
         */
        private val delegateCache: CacheMemoryUtils
            get() = CacheMemoryUtils.getInstance(EXTRA_DELEGATE_KEY, 10)

        /**
         * 启动透明 Activity，生命周期回调交由 delegate 处理
         */
        fun start(delegate: TransActivityDelegate) {
            start(null, null, delegate, ITransparentActivity::class.java)
        }
        /**
         * 启动透明 Activity，生命周期回调交由 delegate 处理
         */
        fun start(consumer: Utils.Consumer<Intent>?, delegate: TransActivityDelegate) {
            start(null, consumer, delegate, ITransparentActivity::class.java)
        }
        /**
         * 启动透明 Activity，生命周期回调交由 delegate 处理
         */
        fun start(activity: Activity?, delegate: TransActivityDelegate) {
            start(activity, null, delegate, ITransparentActivity::class.java)
        }
        /**
         * 启动透明 Activity，生命周期回调交由 delegate 处理
         */
        fun start(
            activity: Activity?,
            consumer: Utils.Consumer<Intent>?,
            delegate: TransActivityDelegate
        ) {
            start(activity, consumer, delegate, ITransparentActivity::class.java)
        }

        /**
         * All public overloads end here. The consumer sees the intent after the key extra is set
         * and before launch, so it can add extras or flags.
         */
        private fun start(
            from: Activity?,
            consumer: Utils.Consumer<Intent>?,
            delegate: TransActivityDelegate,
            cls: Class<*>
        ) {
            ILogger.getLogger(ILogger.UTIL_MODULE)
                .info("ready to start trans activity, add delegate to memory cache")
            val intent = Intent(Utils.getApp(), cls)
            // Delegates with equal hash codes share a key, and the later put replaces the earlier
            // one.
            val key = delegate.hashCode().toString()
            intent.putExtra(EXTRA_DELEGATE_KEY, key)
            delegateCache.put(key, delegate)
            consumer?.accept(intent)
            if (from == null) {
                // Starting from the application context requires a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                Utils.getApp().startActivity(intent)
            } else {
                from.startActivity(intent)
            }
        }
    }

    private var delegate: TransActivityDelegate? = null
    /**
     * Set by any onActivityResult call and checked in onDestroy.
     */
    private var onResult = false
    /**
     * Holds the last request code passed to startActivityForResult, or 0 if none, and is reused
     * for the synthetic cancel.
     */
    private var requestCode: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // Passing 0 for both suppresses the window transition animation.
        overridePendingTransition(0, 0)
        delegate = delegateCache.get<TransActivityDelegate>(cacheKey)
        // super.onCreate must still run before finish, because Android requires every onCreate to
        // call through.
        if (delegate == null) {
            super.onCreate(savedInstanceState)
            finish()
            return
        }
        delegate?.onCreateBefore(this@ITransparentActivity, savedInstanceState)
        super.onCreate(savedInstanceState)
        delegate?.onCreated(this@ITransparentActivity, savedInstanceState)
    }

    /**
     * Read once from the intent, and a missing extra gives an empty key.
     */
    private val cacheKey by lazy {
        intent.getStringExtra(EXTRA_DELEGATE_KEY) ?: ""
    }

    override fun onStart() {
        super.onStart()
        delegate?.onStarted(this)
    }

    override fun onPause() {
        // Suppresses the transition when the activity leaves, such as after finish.
        overridePendingTransition(0, 0)
        super.onPause()
        delegate?.onPaused(this)
    }

    override fun onResume() {
        super.onResume()
        delegate?.onResumed(this)
    }

    override fun onStop() {
        super.onStop()
        delegate?.onStopped(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        val preCount = delegateCache.cacheCount
        delegateCache.remove(cacheKey)
        val afterCount = delegateCache.cacheCount
        ILogger.getLogger(ILogger.UTIL_MODULE)
            .warn("trans activity destroy, remove memory cache, previous count: $preCount, after: $afterCount")
        // Goes through this class's onActivityResult, so the delegate receives the cancel,
        // carrying the last request code, before its onDestroy.
        if (!onResult) {
            ILogger.getLogger(ILogger.UTIL_MODULE).warn("no on result invoked")
            onActivityResult(requestCode, Activity.RESULT_CANCELED, null)
        }
        delegate?.onDestroy(this)
    }

    override fun startActivityForResult(intent: Intent?, requestCode: Int) {
        this.requestCode = requestCode
        super.startActivityForResult(intent, requestCode)
    }

    override fun startActivityForResult(intent: Intent?, requestCode: Int, options: Bundle?) {
        this.requestCode = requestCode
        super.startActivityForResult(intent, requestCode, options)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        onResult = true
        delegate?.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        delegate?.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Runs after super so the delegate can add its own entries to the saved bundle.
        delegate?.onSaveInstanceState(this, outState)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // A delegate that returns true keeps the event from the normal view dispatch.
        return delegate?.dispatchTouchEvent(this, ev) == true || super.dispatchTouchEvent(ev)
    }

}
