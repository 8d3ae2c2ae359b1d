/*
 * Static wrappers around utilcode's ToastUtils that show long or short toasts from text, string
 * resources or format arguments.
 */
package com.dalvatra.lib.util;

import com.blankj.utilcode.util.ToastUtils;

public class ToastUtil {

    public static void showLong(final CharSequence text) {
        ToastUtils.showLong(text);
    }

    public static void showShort(final CharSequence text) {
        ToastUtils.showShort(text);
    }

    public static void showShort(final CharSequence text, int gravity) {
        // A separate ToastUtils instance is used, so this gravity, with zero x and y offsets,
        // applies only to this toast.
        ToastUtils tu = new ToastUtils();
        tu.setGravity(gravity, 0, 0);
        tu.show(text);
    }

   public static void showShort(final int resId) {
        ToastUtils.showShort(resId);
    }

    public static void showShort(final int resId, final Object... args) {
        ToastUtils.showShort(resId, args);
    }

    public static void showShort(final String format, final Object... args) {
        ToastUtils.showShort(format, args);
    }


}
