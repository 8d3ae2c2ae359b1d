/*
 * Finds running activities by type in the activity list kept by utilcode's ActivityUtils, and can
 * finish all of them through it. Both lookups lock on the list object returned by getActivityList.
 * They then scan the list in order and return on the first entry whose class passes
 * isAssignableFrom.
 */
package com.dalvatra.lib.util;

import android.app.Activity;

import com.blankj.utilcode.util.ActivityUtils;

import java.util.List;

/**
 * 管理activity的一些方法
 */

public class ActivityUtil {

    /**
     * Delegates entirely to ActivityUtils; no scan of the list happens here.
     */
    public static void finishAll() {
        ActivityUtils.finishAllActivities();
    }

    /**
     * 判断activity堆栈中是否有该类型的activity
     * @param clazz
     * @return
     */
    public static boolean hasActivity(Class<?> clazz) {
        synchronized (ActivityUtils.getActivityList()) {
            List<Activity> activities = ActivityUtils.getActivityList();
            if (activities.size() > 0) {
                for (Activity elem : activities) {
                    // isAssignableFrom lets clazz be a superclass or interface, so a subclass
                    // instance matches and passing Activity.class matches any entry.
                    if (clazz.isAssignableFrom(elem.getClass())) {
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
    }

    /**
     * 从activity堆栈中获取该类型的activity
     * @param clazz
     * @return
     */
    public static Activity getActivity(Class<?> clazz) {
        synchronized (ActivityUtils.getActivityList()) {
            List<Activity> activities = ActivityUtils.getActivityList();
            if (activities.size() > 0) {
                for (Activity elem : activities) {
                    if (clazz.isAssignableFrom(elem.getClass())) {
                        return elem;
                    }
                }
            }
            return null;
        }
    }
}
