/*
 * Reads device facts from Android's Build constants, system settings, the package manager and two
 * kernel files, and converts between dp and px using the display density. The kernel files are
 * read by running cat in a child process, which is destroyed in a finally block once the output is
 * read. getUniqueId ties the identity methods together. On the first call it builds a UUID from
 * Build fields plus the CPU identity and stores it Base64-encoded in the "jmconfig" preferences.
 * Later calls decode that stored copy, so the id stays fixed until the preference is cleared.
 */
package com.dalvatra.lib.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.blankj.utilcode.util.EncodeUtils;
import com.blankj.utilcode.util.RomUtils;
import com.blankj.utilcode.util.SPUtils;
import com.dalvatra.lib.log.ILogger;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Locale;
import java.util.UUID;

/**
 *
 * 设备工具类，用来获取设备基本信息
 */
public class DeviceUtil {
    private static String TAG = DeviceUtil.class.getSimpleName();

    private static DisplayMetrics dm;

    /**
     * 取消屏幕常亮
     */
    public static void cancelScreenOn(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * 检测是否已安装指定的package
     *
     * @param packageName package名称
     */
    public static boolean checkAppInstalled(Context context, final String packageName) {
        // A NameNotFoundException from the package manager is logged as a warning and turned into
        // false.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo != null;
        } catch (PackageManager.NameNotFoundException e) {
            ILogger.getLogger(ILogger.UTIL_MODULE).warn(String.format(Locale.getDefault(),
                    "%s not installed!", packageName));
            return false;
        }
    }

    /**
     * [方法描述] 在4.4以下兼容性问题<br>
     * 此方法用来处理兼容性问题，触发软件重绘
     *
     * @param view 视图
     */
    public static void checkCompatWebViewAnim(final View view) {
        // Only Xiaomi ROMs below API 21 are touched; there the view is moved to a software layer
        // and its drawables jump to their current state, which forces a redraw.
        if (RomUtils.isXiaomi() && DeviceUtil.getSDKVersion() < Build.VERSION_CODES.LOLLIPOP) {
            ILogger.getLogger(ILogger.UTIL_MODULE).info("兼容" + getVendor() + " " + getDevice() + "机型的动画播放");
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
            view.jumpDrawablesToCurrentState();
        }
    }

    /**
     * 检查当前系统版本是否大于等于目标版本
     *
     * @return 大于等于目标版本返回true，否则返回false
     */
    public static boolean checkVersion(int targetVersion) {
        return Build.VERSION.SDK_INT >= targetVersion;
    }

    public static int dip2px(Context context, float dpValue) {
        return (int) dip2pxFloat(context, dpValue);
    }

    /**
     * The added 0.5 makes the int cast in dip2px round to nearest for positive values: at density
     * 2.75, 10dp gives 27.5 + 0.5 = 28.0, so 28px.
     */
    public static float dip2pxFloat(Context context, float dpValue) {
        final float scale = getDensity(context);
        return dpValue * scale + 0.5f;
    }

    /**
     * 读取 /proc/cpuinfo 中的 Hardware 和 Serial 作为 CPU 标识
     */
    public static String getCPUIdentity() {
        String serial = null;
        String hardware = null;
        InputStreamReader ir = null;
        LineNumberReader input = null;
        java.lang.Process process = null;
        try {
            process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
            ir = new InputStreamReader(process.getInputStream());
            input = new LineNumberReader(ir);

            String line;
            boolean serialFound = false;
            boolean hardwareFound = false;
            // Matching is by substring, so any line containing "Serial" or "Hardware" counts. A
            // value is kept only when the line splits on ":" into exactly two parts, but the found
            // flag is set either way, so a malformed line still ends the search for that key.
            while ((line = input.readLine()) != null) {
                if (line.contains("Serial")) {
                    String[] strings = line.split(":");
                    if (strings.length == 2) {
                        serial = strings[1].trim();
                    }
                    serialFound = true;
                } else if (line.contains("Hardware")) {
                    String[] strings = line.split(":");
                    if (strings.length == 2) {
                        hardware = strings[1].trim();
                    }
                    hardwareFound = true;
                }
                // 两项都读到后停止
                if (serialFound && hardwareFound) {
                    break;
                }
            }
        } catch (Exception e) {
            ILogger.getLogger(ILogger.UTIL_MODULE).warn(e.toString());
            e.printStackTrace();
        } finally {
            IOUtils.close(ir);
            IOUtils.close(input);
            if (process != null) {
                process.destroy();
            }
        }
        // If only one value was read, that one is returned alone, and if neither was read the
        // result is null. With both, for example hardware "abc" and serial "123", the result is
        // "abc:123".
        if (hardware == null || serial == null) {
            return hardware == null ? serial : hardware;
        }
        return hardware + ":" + serial;
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static String getDevice() {
        return Build.MODEL;
    }

    private static String getDeviceIdentity() {
        // The five Build fields are joined with no separator, and only the String hash of the
        // result is used below.
        String OSDetail = String.format("%s%s%s%s%s", Build.HARDWARE, Build.BOARD, Build.SERIAL,
                Build.FINGERPRINT, Build.ID);

        // 系统 UUID
        String CPUIdentity = DeviceUtil.getCPUIdentity();
        if (CPUIdentity == null) { // 如果不能获取到CPU标识则使用系统序列号
            CPUIdentity = Build.SERIAL;
        }

        // Each String hashCode is an int widened to long and used as the UUID's most and least
        // significant bits. The id is therefore two sign-extended 32-bit hashes rather than a
        // random UUID, and the same inputs give the same id each time.
        return new UUID(OSDetail.hashCode(), CPUIdentity.hashCode()).toString();
    }

    /**
     * LINUX 操作系统获得网卡地址
     *
     * @return 网卡地址
     */
    public static String getMACIdentity() {
        Process process = null;
        LineNumberReader input = null;
        InputStreamReader ir = null;
        try {
            String str;
            // Only the first line of the wlan0 address file is used, trimmed. An empty file, a
            // failed exec or a read error gives null.
            process = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address");
            ir = new InputStreamReader(process.getInputStream());
            input = new LineNumberReader(ir);

            str = input.readLine();
            if (str != null) {
                return str.trim();
            }
        } catch (Exception e) {
            ILogger.getLogger(ILogger.UTIL_MODULE).warn(e.toString());
            e.printStackTrace();
        } finally {
            IOUtils.close(ir);
            IOUtils.close(input);
            if (process != null) {
                process.destroy();
            }
        }
        return null;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static int getStatusBarHeight(Window window) {
        if (window == null) {
            return 0;
        }

        View contentView = window.getDecorView();
        if (contentView == null) {
            return 0;
        }

        // The status bar height is taken as the top edge of the window's visible display frame; a
        // null window or null decor view gives 0.
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);

        return r.top;
    }

    /**
     * 获取一个唯一设备标识，首次生成后保存在本地
     */
    public static String getUniqueId() {
        final String key = DataUtil.getHashed("deviceid");
        // The preference key is the DataUtil.getHashed form of "deviceid", and both branches read
        // and write the same "jmconfig" file under it.
        String deviceId = SPUtils.getInstance("jmconfig").getString(key);
        if (TextUtils.isEmpty(deviceId)) {
            ILogger.getLogger(ILogger.UTIL_MODULE).info("generate device identity");
            deviceId = DeviceUtil.getDeviceIdentity();
            // What is stored is the Base64 of the id's bytes in the default charset, while this
            // first call returns the plain id. The else branch decodes the stored copy back, so
            // both paths return the same string.
            SPUtils.getInstance("jmconfig").put(key, EncodeUtils.base64Encode2String(deviceId.getBytes()));
        } else {
            ILogger.getLogger(ILogger.UTIL_MODULE).info("get device from storage");
            deviceId = DataUtil.byteToString(EncodeUtils.base64Decode(deviceId));
        }
        return deviceId;
    }

    public static String getVendor() {
        return Build.BRAND;
    }

    /**
     * 飞行模式判断
     */
    public static boolean isAirplaneModeOn(Context context) {
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Both branches read AIRPLANE_MODE_ON with a default of 0, so a missing setting counts
            // as off.
            return Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        } else {
            return Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }
    }

    public static boolean isNeedInitVoiceCallSound() {
        String model = DeviceUtil.getDevice();
        // Because && binds tighter than ||, this is true when the model is non-empty and the SDK
        // is at least 21, or when the model contains any of the listed substrings.
        return !TextUtils.isEmpty(model) && DeviceUtil.checkVersion(Build.VERSION_CODES.LOLLIPOP)
                || model.contains("Hol-U10") || model.contains("2014")
                || model.contains("MI 3")
                || model.contains("GT-I9500")
                || model.contains("SM-G9006")
                || model.contains("SM-G9008")
                || model.contains("SM-G9009")
                || model.contains("SM-G9098")
                || model.contains("H60-L01")
                || model.contains("H60-L02")
                || model.contains("H60-L11")
                || model.contains("H60-L12")
                || model.contains("H60-L21")
                ;
    }

    /**
     * 保持屏幕常亮最好在onCreate（）方法中调用
     */
    public static void keepScreenOn(Activity activity) {
        // The flag keeps the screen on only while this window is visible; cancelScreenOn clears
        // the same flag.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static int px2dip(Context context, float pxValue) {
        final float scale = getDensity(context);
        // This reverses dip2pxFloat with the same half-up rounding: 28px at density 2.75 is 10.18
        // + 0.5 = 10.68, truncated to 10dp.
        return (int) (pxValue / scale + 0.5f);
    }

}
