/*
 * Looks up a device identifier pair, an OAID from the MdidSdkHelper SDK or else an IMEI, and hands
 * it to a caller's callback. init stores the callback under lock and starts the SDK with this
 * object as listener. The SDK's return code then decides the path: wait for OnSupport, wait with a
 * two-second timeout, or fall straight back to the phone-permission request. Every fallback path
 * ends in deliverOaid, which clears callback so that the next init starts a fresh lookup.
 */
package app.norredex.service;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.Utils;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.dalvatra.jmlogdv.JMNorredex;

/**
 * 获取设备标识号的助手
 *
 */
public class MiitHelper implements IIdentifierListener {
    public static MiitHelper instance;
    /**
     * Holds the pending caller or callers for the lookup in progress; a non-null value means a
     * lookup is running. It is only read or written while holding lock.
     */
    public IdResultCallback callback;
    /**
     * Guards callback and also the lazy creation of instance.
     */
    public static final Object lock = new Object();

    /**
     * Posted on the main thread only after the delayed-result return code; if OnSupport has not
     * removed it within two seconds, the lookup falls back to the permission path.
     */
    public final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            JMNorredex.warning("MiitHelper", "get oaid time out,invoke imei instead");
            requestPhonePermission();
        }
    };

    public interface IdResultCallback {
        /**
         * 提供oaid Id
         * @param oaid oaid
         * @param imei deviceId = imei
         */
        void onIdResult(String oaid, String imei);
    }

    public void init(Context context, IdResultCallback idResultCallback) {
        synchronized (lock) {
            if (callback != null) {
                // A lookup is under way: its answer goes to the pending callers, then to this one.
                final IdResultCallback pending = callback;
                callback = new IdResultCallback() {
                    @Override
                    public void onIdResult(String oaid, String imei) {
                        pending.onIdResult(oaid, imei);
                        idResultCallback.onIdResult(oaid, imei);
                    }
                };
                return;
            }
            this.callback = idResultCallback;
        }
        // Runs outside the lock; while it runs, further init calls only chain onto callback
        // instead of starting the SDK again.
        int ret = MdidSdkHelper.InitSdk(context, true, this);

        // Codes 1008611, 1008612, 1008613 and 1008615 are logged and fall through to
        // requestPhonePermission, while 1008614 schedules the timeout and returns.
        if (ret == 1008612) {
            JMNorredex.warning("MiitHelper", "MiitHelper error->\u4e0d\u652f\u6301\u7684\u8bbe\u5907");
        } else if (ret == 1008613) {
            JMNorredex.warning("MiitHelper", "MiitHelper error->\u52a0\u8f7d\u914d\u7f6e\u6587\u4ef6\u51fa\u9519");
        } else if (ret == 1008611) {
            JMNorredex.warning("MiitHelper", "MiitHelper error->\u4e0d\u652f\u6301\u7684\u8bbe\u5907\u5382\u5546");
        } else if (ret == 1008614) {
            JMNorredex.warning("MiitHelper", "MiitHelper error->INIT_ERROR_RESULT_DELAY");
            ThreadUtils.getMainHandler().postDelayed(timeoutRunnable, 2 * 1000);
            return;
        } else if (ret == 1008615) {
            // 反射调用出错
            JMNorredex.warning("MiitHelper", "MiitHelper error->\u53cd\u5c04\u8c03\u7528\u51fa\u9519");
        } else {
            // Any other code returns without a fallback, so delivery then depends on the SDK
            // calling OnSupport.
            return;
        }

        requestPhonePermission();
    }

    /**
     * 获取设备 IMEI
     * @return imei
     */
    public static String getIMEI() {
        // The result is an empty string, never null, when the service is missing, no ID is
        // reported, or the call throws, as it can without READ_PHONE_STATE.
        String deviceIMEI = "";
        try {
            TelephonyManager manager = (TelephonyManager) Utils.getApp().getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                if (manager.getDeviceId() != null) {
                    deviceIMEI = manager.getDeviceId();
                    JMNorredex.debug("MiitHelper", "MiitHelper deviceIMEI -> " + deviceIMEI);
                }
            }
        } catch (Exception e) {
            JMNorredex.error("MiitHelper", "getIMEI error", e);
        }
        return deviceIMEI;
    }

    /**
     * The second null check under lock stops two racing threads from each creating an instance.
     */
    public static MiitHelper getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new MiitHelper();
                }
            }
        }
        return instance;
    }

    @Override
    public void OnSupport(boolean isSupport, IdSupplier supplier) {
        JMNorredex.warning("MiitHelper", "MiitHelper OnSupport start ");

        // 移除超时回调
        ThreadUtils.getMainHandler().removeCallbacks(timeoutRunnable);
        // With no supplier or no support, the OAID path is dropped in favour of the IMEI path,
        // which first asks for permission.
        if (supplier == null || !supplier.isSupported()) {
            requestPhonePermission();
            return;
        }

        String oaid = "";
        try {
            oaid = supplier.getOAID();
            // On success only the OAID is sent, with an empty IMEI.
            deliverOaid(oaid, "");
        } catch (Exception e) {
            JMNorredex.warning("MiitHelper", "MiitHelper getOAID error" + e.toString());
            // If getOAID throws, oaid is still "", so the caller gets an empty OAID plus the
            // IMEI.
            deliverOaid(oaid, getIMEI());
        }
    }

    /**
     * The request is asynchronous, and both outcomes end in deliverOaid: granted sends an empty
     * OAID with the IMEI, and denied sends two empty strings, so the caller is answered either
     * way.
     */
    public final void requestPhonePermission() {
        PermissionUtils.permission(Manifest.permission.READ_PHONE_STATE)
                .callback(new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        deliverOaid("", getIMEI());
                    }

                    @Override
                    public void onDenied() {
                        deliverOaid("", "");
                    }
                }).request();
    }

    public final void deliverOaid(String oaid, String imei) {
        // Delivery happens at most once per lookup. The callback is taken and cleared in one step,
        // so a second delivery, or a later OnSupport or timeout result, is logged and dropped.
        IdResultCallback next;
        synchronized (lock) {
            next = callback;
            callback = null;
        }
        if (next != null) {
            // Called outside the lock, so a callback that calls init again finds callback already
            // null and starts a new lookup rather than chaining onto this finished one.
            next.onIdResult(oaid, imei);
        } else {
            JMNorredex.warning("MiitHelper", "receive oaid call back duplicate, ignore");
        }
    }
}
