/*
 * Finds the name of a process by reading its command line from /proc. It uses that name to decide
 * whether the current process is the app's main process, whose name equals the package name. Only
 * static methods are provided, and the private constructor throws if called.
 */
package com.dalvatra.lib.util;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.blankj.utilcode.util.Utils;
import com.dalvatra.lib.log.ILogger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public final class TaskUtil {

    private TaskUtil() {
        throw new UnsupportedOperationException("can not be instantiated");
    }

    /**
     * The cmdline file holds NUL-separated arguments with no line break. readLine returns the
     * whole content, and trim removes trailing NULs because they are below space, for example
     * "com.example:push\0" becomes "com.example:push". An empty file gives null, and any error is
     * logged and gives null.
     */
    public static String getProcessName(int pid) {
        String processName = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String line = reader.readLine();
            processName = line;
            if (!TextUtils.isEmpty(line)) {
                processName = line.trim();
            }
        } catch (Throwable throwable) {
            processName = null;
            ILogger.getLogger(ILogger.UTIL_MODULE).warn("get process name error", throwable);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException exception) {
                    ILogger.getLogger(ILogger.UTIL_MODULE).warn("close process name file reader error", exception);
                }
            }
        }
        return processName;
    }

    public static boolean isMainProcess() {
        Context application = Utils.getApp()
                .getApplicationContext();
        if (application == null) {
            return false;
        }

        String packageName = application.getPackageName();
        String processName = getProcessName(Process.myPid());
        // Secondary processes carry a suffix such as "package:push", so their names differ from
        // the package name and return false.
        return processName != null && processName.equals(packageName);
    }

}
