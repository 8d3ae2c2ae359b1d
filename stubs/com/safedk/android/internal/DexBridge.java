package com.safedk.android.internal;

import android.app.Application;

/**
 * Stand-in for the SafeDK ad-SDK monitor's start hook: it monitors nothing here.
 */
public class DexBridge {

    public static void appClassOnCreateBefore(Application application) {
    }
}
